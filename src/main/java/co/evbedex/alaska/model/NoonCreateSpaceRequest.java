/*
 * Request body for creating a space: the structure it goes into, its name, icon and type, and an
 * optional parent. Gson writes each field under its own name. Under Gson's default settings null
 * fields are left out, so a room request carries no parent key.
 */
package co.evbedex.alaska.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Body of the create-space call (POST api/space). parent is set when the new space is an area
 * inside another space and left null for a room.
 */
public class NoonCreateSpaceRequest {

    @SerializedName("structure")
    @Expose
    private String structure;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("icon")
    @Expose
    private String icon;
    @SerializedName("type")
    @Expose
    private String type;
    @SerializedName("parent")
    @Expose
    private String parent;

    /**
     * No args constructor for use in serialization
     */
    public NoonCreateSpaceRequest() {
    }

    public String getStructure() {
        return structure;
    }

    public void setStructure(String structure) {
        this.structure = structure;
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

    public String getParent() {
        return parent;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    @Override
    public String toString() {
        // reflectionToString lists every field by reflection, including null ones, which helps to
        // spot a missing structure or parent in logs.
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        // All five fields take part in hashing, in the same order as in equals, so a different
        // parent alone makes two requests unequal.
        return new HashCodeBuilder().append(structure).append(name).append(icon).append(type).append(parent).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if ((other instanceof NoonCreateSpaceRequest) == false) {
            return false;
        }
        NoonCreateSpaceRequest rhs = ((NoonCreateSpaceRequest) other);
        // EqualsBuilder treats two nulls as equal, so two room requests without a parent can still
        // match.
        return new EqualsBuilder().append(structure, rhs.structure).append(name, rhs.name).append(icon, rhs.icon).append(type, rhs.type).append(parent, rhs.parent).isEquals();
    }

}
