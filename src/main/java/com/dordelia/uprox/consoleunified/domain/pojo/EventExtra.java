/*
 * Carries optional event details (temperature, user and location) and converts them to and from
 * JSON text or maps with Jackson. Each call makes its own ObjectMapper, and unknown JSON
 * properties are ignored both by the class annotation and by the mapper setting. buildFromString
 * returns an empty Optional for null, blank, the text null, an empty object or input that fails to
 * parse. Both writeExtraToString overloads return an empty string if serialisation throws.
 */
package com.dordelia.uprox.consoleunified.domain.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

@JsonIgnoreProperties(ignoreUnknown = true)
public class EventExtra {

    private Double temperature;
    private String user;
    private EventLocation location;

    public static Optional<EventExtra> buildFromString(String extra){
        if(extra == null
                || "null".equals(extra)
                || extra.isBlank()
                || "{}".equals(extra)){
            return Optional.empty();
        }

        try{
            ObjectMapper mapper = new ObjectMapper();
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            // Malformed JSON throws in readTree, and JSON that parses but does not fit the fields,
            // such as an array, throws in convertValue; the catch below turns both into an empty
            // Optional.
            JsonNode json = mapper.readTree(extra);
            EventExtra extraConverted = mapper.convertValue(json, EventExtra.class);

            return Optional.of(extraConverted);

        }catch (Exception ignored) {}

        return Optional.empty();
    }

    public static EventExtra buildFromMap(Map<String, Object> extra){
        // A null or empty map yields a new EventExtra with all fields null, not null itself;
        // unlike buildFromString, a conversion failure here is not caught.
        if(extra != null && !extra.isEmpty()){
            ObjectMapper mapper = new ObjectMapper();
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            return mapper.convertValue(extra, EventExtra.class);
        }
        return new EventExtra();
    }

    public static String writeExtraToString(Map<String, Object> extra){
        try{
            ObjectMapper mapper = new ObjectMapper();

            // This overload keeps null map entries in the output, and a null map is written as the
            // text null.
            return mapper.writeValueAsString(extra);
        }catch (JsonProcessingException ignored){}

        return "";
    }

    public static String writeExtraToString(EventExtra extra){
        try{
            ObjectMapper mapper = new ObjectMapper();
            // NON_NULL drops null fields, so an object with only user set writes just that key,
            // and an all-null object writes {}, which buildFromString reads back as empty.
            mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

            return mapper.writeValueAsString(extra);
        }catch (JsonProcessingException ignored){}

        return "";
    }

    public Double getTemperature() {
        return temperature;
    }

    public void setTemperature(Double temperature) {
        this.temperature = temperature;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public EventLocation getLocation() {
        return location;
    }

    public void setLocation(EventLocation location) {
        this.location = location;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof EventExtra)) return false;
        EventExtra that = (EventExtra) o;
        return Objects.equals(temperature, that.temperature) &&
                Objects.equals(user, that.user) &&
                Objects.equals(location, that.location);
    }

    @Override
    public int hashCode() {
        return Objects.hash(temperature, user, location);
    }

    @Override
    public String toString() {
        return "EventExtra{" +
                "temperature=" + temperature +
                ", user='" + user + '\'' +
                ", location=" + location +
                '}';
    }
}
