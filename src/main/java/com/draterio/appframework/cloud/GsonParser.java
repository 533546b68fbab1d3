package com.draterio.appframework.cloud;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Factory class for the GSON parser. Currently the JSON standard in Java is
 * missing some types which are used in the Cloud. This class will register
 * custom parsers ("hooks") for those types to ensure that they are parsed
 * correctly both when receiveing and sending data to the Cloud.
 *
 */
public final class GsonParser {
	/**
	 * Matches the "/Date(" prefix or the ")/" suffix; removing both from "/Date(1000)/" leaves
	 * "1000".
	 */
	private static final String DATE_REGEXP = "\\/Date\\(|\\)\\/";
	private static Pattern datePattern = Pattern.compile( DATE_REGEXP );
	
	/**
	 * Creates a GSON parser object.
	 */
	public static Gson createGsonParser() {	
		// The no-argument form builds a receive-mode parser.
		return GsonParser.createGsonParser(false);
	}
	
	/**
	 * Creates a GSON parser object that doesnt parse any fields according to whether 
	 * it is intended for send or receive
	 */
    public static Gson createGsonParserAndParseAsItIs() {	
		// Adds no exclusion strategy, so the annotation rules are not applied and fields follow
		// Gson's own defaults.
		return GsonParser.createGsonParser(false , true);
	}
	
	/**
	 * Creates a GSON parser object.
	 * 
	 * @param isSend whether this Gson is used for sending or receiving data from the Cloud.
	 */	
	public static Gson createGsonParser(final boolean isSend) {
	    return GsonParser.createGsonParser(isSend, false);
	}

	private static Gson createGsonParser(final boolean isSend, final boolean parseAsItIs) {
		GsonBuilder gb = new GsonBuilder();
        // Null fields are written as JSON null instead of being left out.
        gb.serializeNulls();
        // Field shortName maps to the JSON key ShortName in both directions.
        gb.setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE);
        
        gb.registerTypeAdapter(Date.class, new DateAdapter());

        // Byte arrays travel as a single JSON string rather than as an array of numbers.
        gb.registerTypeAdapter(byte[].class, new JsonSerializer<byte[]>() {
            @Override
            public JsonElement serialize(byte[] src, Type typeOfSrc, JsonSerializationContext context) {
				return new JsonPrimitive(TypeConverter.nativeBinaryToSerial(src));
            }            
        });
        gb.registerTypeAdapter(byte[].class, new JsonDeserializer<byte[]>() {
            @Override
            public byte[] deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {   
				return TypeConverter.serialBinaryToNative(json.getAsJsonPrimitive().getAsString());
            }
        });        
        
        if(parseAsItIs) {
        	return gb.setExclusionStrategies().create();
        }else {
        	return gb.setExclusionStrategies(new CloudResourceExclusionStrategy(isSend)).create();
        }
	
	}
	
	/**
	 * Accepts booleans, numbers and strings on read, so loosely typed flags still parse.
	 */
	public static class BooleanAdapter extends TypeAdapter<Boolean> {

        @Override
        public void write(JsonWriter out, Boolean value) throws IOException {
            if(value == null) {
                out.nullValue();
            }else {
                boolean booleanVal = value.booleanValue();
                out.value(booleanVal );
            }

        }

        @Override
        public Boolean read(JsonReader in) throws IOException {
            Boolean answer;
            JsonToken next = in.peek();
            switch (next) {
                case BOOLEAN:
                    answer = in.nextBoolean();
                    break;
                case NULL:
                    in.nextNull();
                    answer = null;
                    break;
                case NUMBER:
                    // any non-zero number is true
                    int n = in.nextInt();
                    // Only integral numbers work: nextInt throws on values such as 1.5.
                    answer =  (n != 0);
                    break;
                case STRING:
                    // Only "true", in any letter case, gives true; "yes" or "1" as a string give
                    // false.
                    answer = Boolean.parseBoolean(in.nextString());
                    break;
                default:
                    throw new IllegalStateException("Expected BOOLEAN or NUMBER but was " + next);
            }
            return answer;            
        }
       
    }

    public static class DateAdapter extends TypeAdapter<Date> {

        @Override
        public void write(JsonWriter out, Date value) throws IOException {
            if (value == null) {
                out.nullValue();
            } else {
                // Written as epoch milliseconds in the /Date(...)/ form, e.g. 1000 becomes
                // "/Date(1000)/".
                long time = value.getTime();
                String timeString = Long.toString(time);
                String timeStringAsODATA = "/Date(" + timeString + ")/";
                out.value(timeStringAsODATA);
            }
        }        

        @Override
        public Date read(JsonReader in) throws IOException {
            Date answer;
            if (in.peek() != JsonToken.NULL) {
                // nextString also accepts a bare number, so 1000 without the markers reads the
                // same way.
                String receivedData = in.nextString();
                Matcher dateMatcher = datePattern.matcher(receivedData);
                String replaced = dateMatcher.replaceAll("");
                // Any leftover text, such as a time-zone offset, makes Long.valueOf throw
                // NumberFormatException.
                long longVal = Long.valueOf(replaced);
                answer = new Date(longVal);
            } else {
                // Consumes the null token so the reader moves on to the next value.
                in.skipValue();
                answer = null;
            }
            return answer;
        }
    }
	
}
