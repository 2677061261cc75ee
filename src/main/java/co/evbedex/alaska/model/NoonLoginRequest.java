/*
 * Holds the email and password that Gson writes as the login body. toString prints only the email,
 * while equals and hashCode compare both fields.
 */
package co.evbedex.alaska.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Body of the login call (POST api/login).
 */
public class NoonLoginRequest {

    @SerializedName("email")
    @Expose
    private String email;
    /**
     * Kept as a plain String for as long as this object lives; the setter stores it unchanged.
     */
    @SerializedName("password")
    @Expose
    private String password;

    /**
     * No args constructor for use in serialization
     */
    public NoonLoginRequest() {
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public String toString() {
        // The password is left out so that logging a request does not print it.
        return new ToStringBuilder(this).append("email", email).toString();
    }

    @Override
    public int hashCode() {
        // The password is part of the hash, so two requests for the same email with different
        // passwords hash differently.
        return new HashCodeBuilder().append(email).append(password).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if ((other instanceof NoonLoginRequest) == false) {
            return false;
        }
        NoonLoginRequest rhs = ((NoonLoginRequest) other);
        // Email and password must both match, and null equals only null.
        return new EqualsBuilder().append(email, rhs.email).append(password, rhs.password).isEquals();
    }

}
