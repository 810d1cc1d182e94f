/*
 * Converts between JAXB-bound objects and XML held in strings, byte arrays, files and streams.
 * Every JAXB path goes through getMarshaller or getUnmarshaller, which share a per-class
 * JAXBContext cache in contextMap and hand out a fresh Marshaller or Unmarshaller on each call.
 * Most writers route output through XMLWriterFilter before it reaches the target, and the file
 * writers flush and fsync before closing. Readers return a new instance. The update methods
 * instead unmarshal a new instance and copy it into a caller-supplied object via BeanUtils, while
 * updateFromXMLStream2 walks StAX events and sets primitive fields by element name.
 */
package components.base.mapper;

import components.base.utils.BeanUtils;
import components.base.xml.XMLWriterFilter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.HashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * maps xml to java object
 * 
 */
public class XMLMapper {
    /**
     * Cache of JAXBContext keyed by runtime class, filled lazily on the first use of each class
     * and never evicted, so JAXBContext.newInstance runs once per class; an instance of a subclass
     * gets its own entry.
     */
    private static HashMap<Class<?>, JAXBContext> contextMap = new HashMap<Class<?>, JAXBContext>();

    /**
     * get marshaller
     * 
     * @param object
     * @return
     * @throws JAXBException
     */
    private static Marshaller getMarshaller(Object object) throws JAXBException {

        JAXBContext context = null;
        if (contextMap.containsKey(object.getClass())) {
            context = contextMap.get(object.getClass());
        } else {
            context = JAXBContext.newInstance(object.getClass());
            contextMap.put(object.getClass(), context);
        }
        // A new Marshaller is made on every call, since the JAXB API does not make Marshaller
        // instances thread-safe; the cached context is reused. Output is indented and declared as
        // UTF-8.
        Marshaller marshaller = context.createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT,
                Boolean.TRUE);
        marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
        return marshaller;
    }

    /**
     * get unmarshaller
     * 
     * @param clazz
     * @return
     * @throws JAXBException
     */
    private static <T> Unmarshaller getUnmarshaller(Class<T> clazz) throws JAXBException {
        // Same cache lookup as getMarshaller, keyed on the requested class; no properties are set
        // on the Unmarshaller.
        JAXBContext context = null;
        if (contextMap.containsKey(clazz)) {
            context = contextMap.get(clazz);
        } else {
            context = JAXBContext.newInstance(clazz);
            contextMap.put(clazz, context);
        }
        Unmarshaller unmarshaller = context.createUnmarshaller();
        return unmarshaller;
    }

    /**
     * transform object to xml string
     * 
     * @param object
     * @return
     * @throws XMLStreamException
     * @throws IOException
     */
    public static String toXML(Object object) throws XMLStreamException, IOException {

        // Output passes through two XMLWriterFilter layers, this one and the one added by
        // toXMLStream(Object, OutputStream), since writer is typed as OutputStream. The buffered
        // bytes are then decoded as UTF-8, matching the marshaller's encoding.
        ByteArrayOutputStream xmlStream = new ByteArrayOutputStream();
        OutputStream writer = new XMLWriterFilter(xmlStream);
        toXMLStream(object, writer);

        return new String(xmlStream.toString("UTF-8"));
    }

    /**
     * transform object to xml file
     * 
     * @param object
     * @param fileName
     * @param bufferSize
     * @throws XMLStreamException
     * @throws IOException
     */
    public static void toXMLFileBuffered(Object object, String fileName, int bufferSize) throws XMLStreamException, IOException {
        // Chain from inner to outer: file, buffer of bufferSize bytes, XMLWriterFilter, UTF-8
        // character writer. Passing utfWriter selects the OutputStreamWriter overload of
        // toXMLStream, which marshals characters and flushes that writer.
        OutputStream fileOut = new FileOutputStream(fileName);
        OutputStream xmlStream = new BufferedOutputStream(fileOut, bufferSize);
        OutputStream writer = new XMLWriterFilter(xmlStream);
        OutputStreamWriter utfWriter = new OutputStreamWriter(writer, "UTF-8");
        try {
            toXMLStream(object, utfWriter);
            // Flushes each layer from outer to inner so nothing remains in the filter or the
            // buffer before the descriptor sync.
            writer.flush();
            xmlStream.flush();
            fileOut.flush();
            // getFD().sync() forces the written bytes to the storage device; any failure there is
            // ignored, and the method still returns normally.
            try {
                ((java.io.FileOutputStream) fileOut).getFD().sync();
            } catch (Exception e) {
            }
        } finally {
            // Closed from outer to inner even when marshalling throws; utfWriter itself is not
            // closed, but toXMLStream has already flushed it.
            writer.close();
            xmlStream.close();
            fileOut.close();
        }

    }

    /**
     * transform object to xml file
     * 
     * @param object
     * @param fileName
     * @throws XMLStreamException
     * @throws IOException
     */
    public static void toXMLFile(Object object, String fileName) throws XMLStreamException, IOException {

        // Same chain as toXMLFileBuffered without the buffer, so each write from the filter goes
        // straight to the file.
        OutputStream fileOut = new FileOutputStream(fileName);
        OutputStream writer = new XMLWriterFilter(fileOut);
        OutputStreamWriter utfWriter = new OutputStreamWriter(writer, "UTF-8");
        try {
            toXMLStream(object, utfWriter);
            writer.flush();
            fileOut.flush();
            try {
                ((java.io.FileOutputStream) fileOut).getFD().sync();
            } catch (Exception e) {
            }
        } finally {
            fileOut.close();
            writer.close();
        }
    }

    /**
     * transform object to xml file, optionally escaping invalid bytes
     * 
     * @param object
     * @param fileName
     * @param escape
     * @throws XMLStreamException
     * @throws IOException
     */
    public static void toXMLFile(Object object, String fileName, boolean escape) throws XMLStreamException, IOException {

        OutputStream fileOut = new FileOutputStream(fileName);
        // The cast on the next line sets the filter's escapeInvalidBytes flag from escape before
        // any byte is written; the rest matches the two-argument toXMLFile.
        OutputStream writer = new XMLWriterFilter(fileOut);
        ((XMLWriterFilter) writer).escapeInvalidBytes = escape;
        OutputStreamWriter utfWriter = new OutputStreamWriter(writer, "UTF-8");
        try {
            toXMLStream(object, utfWriter);
            writer.flush();
            fileOut.flush();
            try {
                ((java.io.FileOutputStream) fileOut).getFD().sync();
            } catch (Exception e) {
            }
        } finally {
            fileOut.close();
            writer.close();
        }
    }

    /**
     * transform object to xml stream
     * 
     * @param object
     * @param xmlStream
     * @throws XMLStreamException
     * @throws IOException
     */
    public static void toXMLStream(Object object, OutputStream xmlStream) throws XMLStreamException, IOException {

        try {
            // Adds its own XMLWriterFilter around xmlStream and flushes both, but closes neither,
            // so xmlStream stays open for the caller.
            OutputStream writer = new XMLWriterFilter(xmlStream);
            getMarshaller(object).marshal(object, writer);
            writer.flush();
            xmlStream.flush();
        } catch (JAXBException e) {
            // The JAXBException is printed and rethrown as XMLStreamException with the original as
            // its cause, so callers handle a single checked type.
            e.printStackTrace();
            throw new XMLStreamException(e.getLocalizedMessage(), e);
        }
    }

    /**
     * transform object to xml stream
     * 
     * @param object
     * @param xmlStream
     * @param doClose
     * @throws XMLStreamException
     * @throws IOException
     */
    public static void toXMLStreamBuffered(Object object, OutputStream xmlStream, boolean doClose) throws XMLStreamException, IOException {

        try {
            // 32 * 1024 = 32768 bytes of buffering between the filter and xmlStream.
            int bufferSize = 32 * 1024;
            OutputStream outStream = new BufferedOutputStream(xmlStream, bufferSize);
            OutputStream writer = new XMLWriterFilter(outStream);
            getMarshaller(object).marshal(object, writer);
            writer.flush();
            outStream.flush();
            // With doClose false, the caller's stream stays open and fully flushed; with true,
            // closing outStream also closes xmlStream, since BufferedOutputStream.close closes the
            // stream it wraps.
            if (doClose) {
                writer.close();
            }

            if (doClose) {
                outStream.close();
            }
        } catch (JAXBException e) {
            e.printStackTrace();
            throw new XMLStreamException(e.getLocalizedMessage(), e);
        }
    }

    /**
     * transform object to xml stream bin
     * 
     * @param object
     * @param xmlStream
     * @throws XMLStreamException
     * @throws IOException
     */
    public static void toXMLStreamBin(Object object, OutputStream xmlStream) throws XMLStreamException, IOException {
        try {
            // Marshals straight into xmlStream with no XMLWriterFilter, so the marshaller's bytes
            // reach the stream unchanged.
            getMarshaller(object).marshal(object, xmlStream);
        } catch (JAXBException e) {
            e.printStackTrace();
            throw new XMLStreamException(e.getLocalizedMessage(), e);
        }
        // Reached only when marshalling succeeded; an exception skips this flush.
        xmlStream.flush();
    }

    /**
     * transform object to xml stream
     * 
     * @param object
     * @param xmlStream
     * @throws XMLStreamException
     * @throws IOException
     */
    public static void toXMLStream(Object object, OutputStreamWriter xmlStream) throws XMLStreamException, IOException {

        try {
            // No filter is added here; callers that want one place it beneath the writer, as the
            // toXMLFile methods do.
            getMarshaller(object).marshal(object, xmlStream);
        } catch (JAXBException e) {
            e.printStackTrace();
            throw new XMLStreamException(e.getLocalizedMessage(), e);
        }
        xmlStream.flush();
    }

    /**
     * transform xml as byte array into object
     * 
     * @param xml
     * @param clazz
     * @return
     * @throws XMLStreamException
     * @throws UnsupportedEncodingException
     */
    public static <T> T fromXML(byte[] xml, Class<T> clazz) throws XMLStreamException, UnsupportedEncodingException {
        // Bytes go to the parser as they are, so the parser works out the character encoding from
        // the bytes and any XML declaration.
        InputStream xmlStream = new ByteArrayInputStream(xml);
        return fromXMLStream(xmlStream, clazz);
    }

    /**
     * transform xml as string into object
     * 
     * @param xml
     * @param clazz
     * @return
     * @throws XMLStreamException
     * @throws UnsupportedEncodingException
     */
    public static <T> T fromXML(String xml, Class<T> clazz) throws XMLStreamException, UnsupportedEncodingException {
        // UTF-8 is always supported on the Java platform, so this getBytes call cannot raise
        // UnsupportedEncodingException.
        InputStream xmlStream = new ByteArrayInputStream(xml.getBytes("UTF-8"));
        return fromXMLStream(xmlStream, clazz);
    }

    /**
     * transform xml as string into object
     * 
     * @param xml
     * @param clazz
     * @param encoding
     * @return
     * @throws XMLStreamException
     * @throws UnsupportedEncodingException
     */
    public static <T> T fromXML(String xml, Class<T> clazz, String encoding) throws XMLStreamException, UnsupportedEncodingException {
        // An unknown encoding name throws UnsupportedEncodingException here, before any parsing.
        InputStream xmlStream = new ByteArrayInputStream(xml.getBytes(encoding));
        return fromXMLStream(xmlStream, clazz);
    }

    /**
     * transform xml from file into object
     * 
     * @param fileName
     * @param clazz
     * @return
     * @throws XMLStreamException
     * @throws IOException
     */
    public static <T> T fromXMLFile(String fileName, Class<T> clazz) throws XMLStreamException, IOException {
        // If UnicodeBOMInputStream finds a byte-order mark, it is skipped so the parser starts at
        // the first character; the reader then decodes the rest as UTF-8.
        InputStream xmlStream = new FileInputStream(fileName);
        UnicodeBOMInputStream bomInput = new UnicodeBOMInputStream(xmlStream);
        if (bomInput.getBOM() != UnicodeBOMInputStream.BOM.NONE) {
            bomInput.skipBOM();
        }
        InputStreamReader isr = new InputStreamReader(bomInput, "UTF-8");
        T result = fromXMLStream(isr, clazz);
        isr.close();
        bomInput.close();
        xmlStream.close();
        return result;
    }

    /**
     * transform xml InputStream into object
     * 
     * @param xmlStream
     * @param clazz
     * @return
     * @throws XMLStreamException
     */
    public static <T> T fromXMLStream(InputStream xmlStream, Class<T> clazz) throws XMLStreamException {
        // 2 * 1024 * 1024 = 2097152 bytes of read buffer wrapped around xmlStream.
        int bufferSize = 2 * 1024 * 1024;
        Unmarshaller unmarshaller = null;
        // A failure to build the context is only printed: unmarshaller stays null and the method
        // returns null instead of throwing, whereas a parse failure is rethrown.
        try {
            unmarshaller = getUnmarshaller(clazz);
        } catch (JAXBException e) {
            e.printStackTrace();
        }
        T result = null;
        try {
            if (unmarshaller != null) {
                InputStream bufStream = new BufferedInputStream(xmlStream, bufferSize);
                // Unchecked cast: if the document's root is bound to another class, the mismatch
                // shows up as ClassCastException where the caller uses the result.
                result = (T) unmarshaller.unmarshal(bufStream);
                unmarshaller = null;
            }
        } catch (JAXBException e) {
            e.printStackTrace();
            throw new XMLStreamException(e.getLocalizedMessage(), e);
        }
        return result;
    }

    /**
     * transform xml InputStreamReader into object
     * 
     * @param xmlStream
     * @param clazz
     * @return
     * @throws XMLStreamException
     */
    public static <T> T fromXMLStream(InputStreamReader xmlStream, Class<T> clazz) throws XMLStreamException {

        // Same as the InputStream form without extra buffering: a context failure yields null and
        // a parse failure an XMLStreamException.
        Unmarshaller unmarshaller = null;
        try {
            unmarshaller = getUnmarshaller(clazz);
        } catch (JAXBException e) {
            e.printStackTrace();
        }
        T result = null;
        try {
            if (unmarshaller != null) {
                result = (T) unmarshaller.unmarshal(xmlStream);
            }
        } catch (JAXBException e) {
            e.printStackTrace();
            throw new XMLStreamException(e.getLocalizedMessage(), e);
        }
        return result;
    }

    /**
     * update object from xml
     * 
     * @param xml
     * @param object
     * @return
     * @throws XMLStreamException
     * @throws IOException
     */
    public static <T> T updateFromXML(String xml, T object) throws XMLStreamException, IOException {
        // Encodes as UTF-8 and defers to the InputStream form of updateFromXMLStream.
        InputStream xmlStream = new ByteArrayInputStream(xml.getBytes("UTF-8"));
        return updateFromXMLStream(xmlStream, object);
    }

    /**
     * update object from xml
     * 
     * @param fileName
     * @param object
     * @return
     * @throws XMLStreamException
     * @throws IOException
     */
    public static <T> T updateFromXMLFile(String fileName, T object) throws XMLStreamException, IOException {
        InputStream xmlStream = new FileInputStream(fileName);
        T result = null;
        // The file is closed in finally, whether the update succeeds or throws.
        try {
            result = updateFromXMLStream(xmlStream, object);
        } finally {
            xmlStream.close();
        }
        return result;
    }

    /**
     * update object from xml stream
     * 
     * @param xmlStream
     * @param object
     * @return
     * @throws XMLStreamException
     * @throws IOException
     */
    public static <T> T updateFromXMLStream(InputStream xmlStream, T object) throws XMLStreamException, IOException {
        Unmarshaller unmarshaller = null;
        try {
            // The context comes from object's runtime class, and unlike fromXMLStream, a failure
            // here is rethrown as XMLStreamException.
            unmarshaller = getUnmarshaller(object.getClass());
        } catch (JAXBException e) {
            throw new XMLStreamException(e.getLocalizedMessage(), e);
        }
        T result = null;
        try {
            if (unmarshaller != null) {
                // Parses a fresh instance, then BeanUtils.copyObject(result, object) carries its
                // state into the caller's object; the method returns object, not the new instance.
                result = (T) unmarshaller.unmarshal(xmlStream);
                BeanUtils.copyObject(result, object);
            }
        } catch (JAXBException e) {
            throw new XMLStreamException(e.getLocalizedMessage(), e);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * update object from xml stream
     * 
     * @param xmlStream
     * @param object
     * @return
     * @throws XMLStreamException
     * @throws IOException
     */
    public static <T> T updateFromXMLStream(InputStreamReader xmlStream, T object) throws XMLStreamException, IOException {
        // Reader counterpart of the InputStream updateFromXMLStream, with the same error handling.
        Unmarshaller unmarshaller = null;
        try {
            unmarshaller = getUnmarshaller(object.getClass());
        } catch (JAXBException e) {
            throw new XMLStreamException(e.getLocalizedMessage(), e);
        }
        T result = null;
        try {
            if (unmarshaller != null) {
                result = (T) unmarshaller.unmarshal(xmlStream);
                BeanUtils.copyObject(result, object);
            }
        } catch (JAXBException e) {
            throw new XMLStreamException(e.getLocalizedMessage(), e);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * update object from xml stream
     * presumes that the elementText is at the position of its element
     * 
     * @param xmlStream
     * @param object
     * @return
     * @throws XMLStreamException
     * @throws IOException
     */
    public static <T> T updateFromXMLStream2(InputStream xmlStream, T object) throws XMLStreamException, IOException {
        // Builds a StAX reader with DTD support and external entities turned off; JAXB is not used
        // in this method.
        XMLInputFactory factory = XMLInputFactory.newInstance();
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        XMLStreamReader reader = factory.createXMLStreamReader(xmlStream);
        String fieldName = null;
        int event;
        Field field = null;
        // Walks events in document order, keeping the field looked up for the latest start tag,
        // and later text events write into it; for <port>80</port>, START_ELEMENT looks up field
        // port and CHARACTERS passes "80" to BeanUtils.setProperty.
        while (reader.hasNext()) {
            event = reader.next();
            switch (event) {
                case XMLStreamConstants.START_ELEMENT:
                    fieldName = reader.getLocalName();

                    try {
                        // The root element and every nested element name are looked up the same
                        // way, by local name only, ignoring namespace.
                        field = BeanUtils.getField(object, fieldName);
                    } catch (SecurityException | NoSuchFieldException e1) {
                        e1.printStackTrace();
                    }

                    break;
                case XMLStreamConstants.END_ELEMENT:
                    fieldName = reader.getLocalName();

                    break;
                case XMLStreamConstants.CHARACTERS:
                    try {
                        // Only primitive-typed fields are set; String, boxed and object fields
                        // keep their values, and the raw text is passed on for BeanUtils to
                        // convert.
                        if (field != null && field.getType().isPrimitive()) {
                            BeanUtils.setProperty(object, field, reader.getText());
                        }
                    } catch (IllegalArgumentException | IllegalAccessException | NoSuchFieldException e) {
                        e.printStackTrace();
                    }

                    break;

            }
        }

        // Returns the same object it was given; the StAX reader and xmlStream are left open for
        // the caller.
        return object;
    }

}
