package prilatia.net.optixapp.dataModels;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/** One choice of a custom property, or one value the member gave it (then the id may be 0). */
public class PropertyOption implements Serializable {
    @SerializedName("property_option_id")
    private int propertyOptionId;
    @SerializedName("value")
    private String value;

    public int getPropertyOptionId() {
        return propertyOptionId;
    }

    public String getValue() {
        return value;
    }
}
