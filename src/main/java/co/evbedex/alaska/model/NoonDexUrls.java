/*
 * Carries ten link strings from a dex reply (policy, terms, several KB entries, support and
 * contact), mapped from JSON by Gson or rebuilt from an Android Parcel. Every field is a plain
 * String that may be null, and none is checked or parsed here. The Parcel constructor and
 * writeToParcel walk the fields in the same fixed order, and equals and hashCode use all ten
 * fields. A new field must be added to all four places, or copies and comparisons will drift
 * apart.
 */
package co.evbedex.alaska.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * defines the urls avaliable
 */
public class NoonDexUrls implements Parcelable
{

    /**
     * Each annotation fixes the JSON key, so renaming a field without changing its SerializedName
     * keeps reading the same key.
     */
    @Expose
    @SerializedName("privacyPolicy")
    private String privacyPolicy;
    @Expose
    @SerializedName("termsOfService")
    private String termsOfService;
    @Expose
    @SerializedName("emailVerificationKB")
    private String emailVerificationKB;
    @Expose
    @SerializedName("dimmingKB")
    private String dimmingKB;
    @Expose
    @SerializedName("alexaKB")
    private String alexaKB;
    @Expose
    @SerializedName("schedulingKB")
    private String schedulingKB;
    @Expose
    @SerializedName("googleAssistantKB")
    private String googleAssistantKB;
    @Expose
    @SerializedName("pairingKB")
    private String pairingKB;
    @Expose
    @SerializedName("support")
    private String support;
    @Expose
    @SerializedName("contact")
    private String contact;

    /**
     * The ten reads mirror writeToParcel one for one. Inserting a field in one list and not the
     * other shifts every later value into the wrong field.
     */
    protected NoonDexUrls(Parcel in)
    {
        privacyPolicy = (String) in.readValue(String.class.getClassLoader());
        termsOfService = (String) in.readValue(String.class.getClassLoader());
        emailVerificationKB = (String) in.readValue(String.class.getClassLoader());
        dimmingKB = (String) in.readValue(String.class.getClassLoader());
        alexaKB = (String) in.readValue(String.class.getClassLoader());
        schedulingKB = (String) in.readValue(String.class.getClassLoader());
        googleAssistantKB = (String) in.readValue(String.class.getClassLoader());
        pairingKB = (String) in.readValue(String.class.getClassLoader());
        support = (String) in.readValue(String.class.getClassLoader());
        contact = (String) in.readValue(String.class.getClassLoader());
    }

    public NoonDexUrls()
    {

    }

    /**
     * Argument order follows the field order. Since all ten are Strings, the compiler cannot catch
     * two swapped arguments.
     */
    public NoonDexUrls(String privacyPolicy, String termsOfService, String emailVerificationKB, String dimmingKB, String alexaKB, String schedulingKB, String googleAssistantKB, String pairingKB, String support, String contact)
    {
        this.privacyPolicy = privacyPolicy;
        this.termsOfService = termsOfService;
        this.emailVerificationKB = emailVerificationKB;
        this.dimmingKB = dimmingKB;
        this.alexaKB = alexaKB;
        this.schedulingKB = schedulingKB;
        this.googleAssistantKB = googleAssistantKB;
        this.pairingKB = pairingKB;
        this.support = support;
        this.contact = contact;
    }

    public String getPrivacyPolicy()
    {
        return privacyPolicy;
    }

    public void setPrivacyPolicy(String privacyPolicy)
    {
        this.privacyPolicy = privacyPolicy;
    }

    public String getTermsOfService()
    {
        return termsOfService;
    }

    public void setTermsOfService(String termsOfService)
    {
        this.termsOfService = termsOfService;
    }

    public String getEmailVerificationKB()
    {
        return emailVerificationKB;
    }

    public void setEmailVerificationKB(String emailVerificationKB)
    {
        this.emailVerificationKB = emailVerificationKB;
    }

    public String getDimmingKB()
    {
        return dimmingKB;
    }

    public void setDimmingKB(String dimmingKB)
    {
        this.dimmingKB = dimmingKB;
    }

    public String getAlexaKB()
    {
        return alexaKB;
    }

    public void setAlexaKB(String alexaKB)
    {
        this.alexaKB = alexaKB;
    }

    public String getSchedulingKB()
    {
        return schedulingKB;
    }

    public void setSchedulingKB(String schedulingKB)
    {
        this.schedulingKB = schedulingKB;
    }

    public String getGoogleAssistantKB()
    {
        return googleAssistantKB;
    }

    public void setGoogleAssistantKB(String googleAssistantKB)
    {
        this.googleAssistantKB = googleAssistantKB;
    }

    public String getPairingKB()
    {
        return pairingKB;
    }

    public void setPairingKB(String pairingKB)
    {
        this.pairingKB = pairingKB;
    }

    public String getSupport()
    {
        return support;
    }

    public void setSupport(String support)
    {
        this.support = support;
    }

    public String getContact()
    {
        return contact;
    }

    public void setContact(String contact)
    {
        this.contact = contact;
    }

    @Override
    public String toString()
    {
        // reflectionToString lists every field with its value, nulls included, so the output grows
        // with the class.
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode()
    {
        // HashCodeBuilder starts at 17 and, for each field, multiplies by 37 and adds that field's
        // hash, with null adding nothing. This keeps the result in step with equals, which
        // compares the same ten fields.
        return new HashCodeBuilder().append(privacyPolicy).append(termsOfService).append(emailVerificationKB).append(dimmingKB).append(alexaKB).append(schedulingKB).append(googleAssistantKB).append(pairingKB).append(support).append(contact).toHashCode();
    }

    @Override
    public boolean equals(Object other)
    {
        // Identity short-circuit. The instanceof test below also returns false for null, since
        // null is never an instance.
        if (other == this)
        {
            return true;
        }
        else if ((other instanceof NoonDexUrls) == false)
        {
            return false;
        }

        NoonDexUrls rhs = ((NoonDexUrls) other);
        // Fields are compared in order, and EqualsBuilder skips further checks once one pair
        // differs. Two nulls count as equal.
        return new EqualsBuilder().append(privacyPolicy, rhs.privacyPolicy).append(termsOfService, rhs.termsOfService).append(emailVerificationKB, rhs.emailVerificationKB).append(dimmingKB, rhs.dimmingKB).append(alexaKB, rhs.alexaKB).append(schedulingKB, rhs.schedulingKB).append(googleAssistantKB, rhs.googleAssistantKB).append(pairingKB, rhs.pairingKB).append(support, rhs.support).append(contact, rhs.contact).isEquals();
    }

    @Override
    public int describeContents()
    {
        // Zero means no file descriptors are written into the Parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // writeValue stores a type tag before each String and accepts null. The constructor's
        // readValue calls read those tags back in the same order.
        dest.writeValue(privacyPolicy);
        dest.writeValue(termsOfService);
        dest.writeValue(emailVerificationKB);
        dest.writeValue(dimmingKB);
        dest.writeValue(alexaKB);
        dest.writeValue(schedulingKB);
        dest.writeValue(googleAssistantKB);
        dest.writeValue(pairingKB);
        dest.writeValue(support);
        dest.writeValue(contact);
    }

    /**
     * Android looks up this static field by the name CREATOR to rebuild instances from a Parcel.
     * newArray only allocates a typed array with null slots.
     */
    public static final Creator<NoonDexUrls> CREATOR = new Creator<NoonDexUrls>()
    {
        @Override
        public NoonDexUrls createFromParcel(Parcel in)
        {
            return new NoonDexUrls(in);
        }

        @Override
        public NoonDexUrls[] newArray(int size)
        {
            return new NoonDexUrls[size];
        }
    };

}
