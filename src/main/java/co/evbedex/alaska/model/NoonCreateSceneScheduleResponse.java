/*
 * Gson fills the single guid field from the reply's guid key through the no-args constructor, and
 * other keys are ignored. equals and hashCode depend only on guid, so two replies for the same
 * schedule compare equal, and two with null guids do too.
 */
package co.evbedex.alaska.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Reply to the create-scene-schedule call. Only the guid of the new schedule is read.
 */
public class NoonCreateSceneScheduleResponse {

    @SerializedName("guid")
    @Expose
    private String guid;

    /**
     * No args constructor for use in serialization
     */
    public NoonCreateSceneScheduleResponse() {
    }

    /**
     * Null when the reply carried no guid, because the field has no default.
     */
    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    @Override
    public String toString() {
        // reflectionToString prints every field by reflection, which here is just guid.
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(guid).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if ((other instanceof NoonCreateSceneScheduleResponse) == false) {
            return false;
        }
        NoonCreateSceneScheduleResponse rhs = ((NoonCreateSceneScheduleResponse) other);
        return new EqualsBuilder().append(guid, rhs.guid).isEquals();
    }

}
