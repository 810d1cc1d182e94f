/**
 * Makes JAXB map every java.sql.Timestamp in this package through TimestampAdapter.
 */
@XmlJavaTypeAdapters(@XmlJavaTypeAdapter(type = Timestamp.class, value = TimestampAdapter.class))
package components.core;

import components.base.mapper.TimestampAdapter;

import java.sql.Timestamp;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapters;
