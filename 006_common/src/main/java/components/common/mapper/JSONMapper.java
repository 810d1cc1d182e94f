/*
 * Converts Java objects to JSON text or to a stream, and reads JSON back, all through one shared
 * Jackson ObjectMapper that the static block configures once when the class is initialised. Each
 * method catches Jackson's processing errors and rethrows them as JSONStreamException, carrying
 * the error's original message; plain I/O errors pass through as IOException.
 */
package components.common.mapper;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.AnnotationIntrospector;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;
import com.fasterxml.jackson.module.jaxb.JaxbAnnotationIntrospector;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * maps java objects to json and back, honouring the Jackson and the JAXB annotations (XmlTransient, XmlJavaTypeAdapter...)
 */
public class JSONMapper {

	private static final ObjectMapper mapper = new ObjectMapper();

	static {
		// Jackson annotations are consulted first and JAXB annotations second, so a member
		// carrying both follows the Jackson one.
		mapper.setAnnotationIntrospector(AnnotationIntrospector.pair(new JacksonAnnotationIntrospector(),
				new JaxbAnnotationIntrospector(mapper.getTypeFactory())));
		// Unknown JSON properties are skipped rather than failing the read, and an object with no
		// properties is written as an empty JSON object.
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
		// Keeps the caller's stream open after writing, which toJSONStreamBuffered relies on.
		mapper.configure(JsonGenerator.Feature.AUTO_CLOSE_TARGET, false);
	}

	public static String toJSON(Object object) throws JSONStreamException, IOException {
		try {
			return mapper.writeValueAsString(object);
		} catch (JsonProcessingException e) {
			throw new JSONStreamException(e.getOriginalMessage(), e);
		}
	}

	/**
	 * writes object as json to the stream, buffered; the stream stays open
	 */
	public static void toJSONStreamBuffered(Object object, OutputStream jsonStream) throws JSONStreamException, IOException {
		// A 32 KiB buffer; the flush below pushes the buffered bytes into jsonStream but does not
		// close it.
		OutputStream outStream = new BufferedOutputStream(jsonStream, 32 * 1024);
		try {
			mapper.writeValue(outStream, object);
		} catch (JsonProcessingException e) {
			throw new JSONStreamException(e.getOriginalMessage(), e);
		}
		outStream.flush();
	}

	/**
	 * reads json into clazz, or into clazz&lt;parameterClasses&gt; e.g. JSONResult&lt;Device&gt;
	 */
	@SuppressWarnings("unchecked")
	public static <T> T fromJSON(String json, Class<T> clazz, Class<?>... parameterClasses) throws JSONStreamException, IOException {
		// With no parameter classes the plain class is used; fromJSON(json, JSONResult.class,
		// Device.class) builds JSONResult<Device>, so the contents come back as Device instead of
		// generic maps.
		JavaType type = parameterClasses.length == 0 ? mapper.constructType(clazz)
				: mapper.getTypeFactory().constructParametricType(clazz, parameterClasses);
		try {
			// The cast is unchecked because the JavaType carries no compile-time type.
			return (T) mapper.readValue(json, type);
		} catch (JsonProcessingException e) {
			throw new JSONStreamException(e.getOriginalMessage(), e);
		}
	}
}
