/*
 * Holds the four string fields Gson fills from the create-space reply, each under the JSON key
 * that matches its field name. equals and hashCode both use all four fields, so two replies are
 * equal only when guid, name, icon and type all match, with two nulls counting as a match.
 */
package co.evbedex.alaska.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Reply to the create-space call: the new space as the server stored it.
 */
public class NoonCreateSpaceResponse {

    /**
     * Any of these fields stays null when the reply omits its key, because Gson leaves it unset
     * instead of failing.
     */
    @SerializedName("guid")
    @Expose
    private String guid;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("icon")
    @Expose
    private String icon;
    @SerializedName("type")
    @Expose
    private String type;

    /**
     * No args constructor for use in serialization
     */
    public NoonCreateSpaceResponse() {
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        // The commons-lang builder folds in the fields in a fixed order, so the same four values
        // give the same hash, as equals requires.
        return new HashCodeBuilder().append(guid).append(name).append(icon).append(type).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        // A null argument fails instanceof, so this returns false for it; instances of subclasses
        // pass the check.
        if ((other instanceof NoonCreateSpaceResponse) == false) {
            return false;
        }
        NoonCreateSpaceResponse rhs = ((NoonCreateSpaceResponse) other);
        return new EqualsBuilder().append(guid, rhs.guid).append(name, rhs.name).append(icon, rhs.icon).append(type, rhs.type).isEquals();
    }

}
