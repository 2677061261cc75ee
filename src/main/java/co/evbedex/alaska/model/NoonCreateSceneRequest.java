/*
 * Request body for creating a scene. It carries a name, icon and type, the space the scene belongs
 * to, and a list of light-level entries, which Gson writes under the same key names. Expose marks
 * every field for a Gson set up to serialize only exposed fields. Equality and hashing cover all
 * five fields.
 */
package co.evbedex.alaska.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import javax.validation.Valid;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Body of the create-scene call (POST api/scene). lightLevels starts as an empty list, so callers
 * can add to getLightLevels() straight away.
 */
public class NoonCreateSceneRequest {

    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("space")
    @Expose
    private String space;
    @SerializedName("icon")
    @Expose
    private String icon;
    @SerializedName("type")
    @Expose
    private String type;
    /**
     * Valid makes a bean validator, when one is run over this request, descend into each
     * NoonLightLevelRequest in the list.
     */
    @SerializedName("lightLevels")
    @Expose
    @Valid
    private List<NoonLightLevelRequest> lightLevels = new ArrayList<NoonLightLevelRequest>();

    /**
     * No args constructor for use in serialization
     */
    public NoonCreateSceneRequest() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSpace() {
        return space;
    }

    public void setSpace(String space) {
        this.space = space;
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

    public List<NoonLightLevelRequest> getLightLevels() {
        return lightLevels;
    }

    /**
     * Stores the given reference instead of copying it, so later changes to the caller's list show
     * up in the body; passing null undoes the empty default.
     */
    public void setLightLevels(List<NoonLightLevelRequest> lightLevels) {
        this.lightLevels = lightLevels;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        // The fields go in the same order here as in equals, so requests that are equal get the
        // same hash.
        return new HashCodeBuilder().append(name).append(space).append(icon).append(type).append(lightLevels).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if ((other instanceof NoonCreateSceneRequest) == false) {
            return false;
        }
        NoonCreateSceneRequest rhs = ((NoonCreateSceneRequest) other);
        return new EqualsBuilder().append(name, rhs.name).append(space, rhs.space).append(icon, rhs.icon).append(type, rhs.type).append(lightLevels, rhs.lightLevels).isEquals();
    }

}
