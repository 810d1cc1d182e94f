/*
 * Reflection helpers that copy field values between objects, read and write single fields by name
 * whatever their access modifier, find bean-style getters and setters, and clone an object by an
 * XML round trip. Field lookups start at the runtime class and climb the superclass chain, and the
 * first match wins. The copy methods build on getProperty and setProperty, so they skip null
 * source values and final target fields.
 */
package components.base.utils;

import components.base.mapper.XMLMapper;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import javax.xml.stream.XMLStreamException;

public class BeanUtils {
	
	/**
	 * Walks src's class and each superclass. Each declared field is read by name and written into
	 * the same Field on trg, so trg must be an instance of each declaring class or Field.set
	 * throws IllegalArgumentException. Null values are skipped, so a null in src never clears a
	 * value in trg.
	 */
	public static void copyObject(Object src, Object trg) throws IllegalAccessException, NoSuchFieldException {
		Class<?> cls = src.getClass();
	    while (cls != null) {
	      for (Field f : cls.getDeclaredFields()) {
	    	  	// The lookup by name starts again at the runtime class. Where a subclass field
	    	  	// hides a superclass field of the same name, the subclass value is read for both.
	    	  	Object value = getProperty(src, f.getName());
				if (value != null) {
	    	  		setProperty(trg, f, value);
				}
      	  	}
	    	  	cls = cls.getSuperclass();
	    }
	}
	
	public static void copyObject(Object src, Object trg, boolean onlyPrimitives) throws IllegalAccessException, NoSuchFieldException {
		Class<?> cls = src.getClass();
	    while (cls != null) {
	      for (Field f : cls.getDeclaredFields()) {
		      boolean set = false;
		      Object value = getProperty(src, f.getName());
		  	  if (value != null) {
		  		// Primitive fields arrive boxed and always pass. Other types pass only when their
		  		// simple name is String, Date or Timestamp, so any class with one of those simple
		  		// names matches. Any other object field keeps its value in trg.
		  		if (f.getType().isPrimitive()) {
		  			set = true;
		  		} else {
		  			switch (f.getType().getSimpleName()) {
		  			case "String":
		  			case "Date":
		  			case "Timestamp":
		  				set = true;
		  				break;
		  			// WARNING Ha vannak belső (null) objektumok, akkor nem állapítja meg a típusukat
		  			}
		  		}
		  		
		  		if (set) setProperty(trg, f, value);
		  	}
	      }
    	    cls = cls.getSuperclass();
	    }
	}
		
	/**
	 * For every pair of levels in trg's and src's class chains, copies each trg field whose name
	 * that src level also declares. The value is read by name from src's runtime class and written
	 * with trg's Field, so differing types make Field.set throw IllegalArgumentException. A name
	 * declared at several src levels is written once per level, with the same value each time.
	 */
	public static void copyKnownProperties(Object src, Object trg, boolean onlyPrimitives) throws IllegalAccessException, NoSuchFieldException {
		Class<?> cls1 = trg.getClass();
	    while (cls1 != null) {
	        Class<?> cls2 = src.getClass();
	        while (cls2 != null) {
		      for (Field f : cls1.getDeclaredFields()) {
		    	  boolean exists = true;
		    	  Field f2 = null;
		    	  try {
		    		  // getDeclaredField throws when this src level does not declare the name. The
		    		  // catch only marks the field as not shared here.
		    		  f2 = cls2.getDeclaredField(f.getName());
		    	  } catch (Exception e) {
		    		  exists = false;
		    	  }
		    	  
		    	  if (exists) {
				      boolean set = false;
			  		  Object value = getProperty(src, f2.getName());
			  	  	  if (value != null) {
			  	  		  if (f.getType().isPrimitive()) {
			  	  			  set = true;
			  	  		  } else {
			  	  			  switch (f.getType().getSimpleName()) {
			  	  			  	// IDEA: getType-ra univerzális megoldás
			  	  			  	case "String":
			  	  			  	case "Date":
			  	  			  	case "Timestamp":
			  	  			  			set = true;
			  	  			  			break;
			  	  			  }
			  	  		  }
			  	  		
			  	  		  if (set) setProperty(trg, f, value);
			  	  		  value = null;
			  	  	  }
		    	  }
		      }
		      cls2 = cls2.getSuperclass();
	        }
	        cls1 = cls1.getSuperclass();
	    }
	}

	/**
	 * Resolves the field through getField, so an unknown name raises NoSuchFieldException instead
	 * of being ignored. Final fields are skipped without an error.
	 */
	public static void setProperty(Object bean, String fieldName, Object value) throws IllegalArgumentException, IllegalAccessException, NoSuchFieldException {
		Field field = getField(bean, fieldName);
		
		if (field != null) {
			if (Modifier.isPublic(field.getModifiers())) {
				if (!Modifier.isFinal(field.getModifiers())) {
					field.set(bean, value);
				}
			} else {
				if (!Modifier.isFinal(field.getModifiers())) {
					// A non-public field is opened only for the write and set back to inaccessible
					// right after it.
					field.setAccessible(true);
					field.set(bean, value);
					field.setAccessible(false);
				}
			}
		}
	}

	public static void setProperty(Object bean, Field field, Object value) throws IllegalArgumentException, IllegalAccessException, NoSuchFieldException {
		if (field != null) {
			if (Modifier.isPublic(field.getModifiers())) {
				if (!Modifier.isFinal(field.getModifiers())) {
					field.set(bean, value);
				}
			} else {
				if (!Modifier.isFinal(field.getModifiers())) {
					field.setAccessible(true);
					field.set(bean, value);
					field.setAccessible(false);
				}
			}
		}
	}

	/**
	 * Returns the field's value, boxed for primitives. A null result can mean the field holds
	 * null; in the Field overload it can also mean a null Field was passed.
	 */
	public static Object getProperty(Object bean, String fieldName) throws IllegalAccessException, NoSuchFieldException {
		Object value = null;
		Field field = getField(bean, fieldName);
		
		if (field != null) {
			if (Modifier.isPublic(field.getModifiers())) {
				value = field.get(bean);
			} else {
				field.setAccessible(true);
				value = field.get(bean);
				field.setAccessible(false);
			}
		}
		
		return value;
	}
	
	public static Object getProperty(Object bean, Field field) throws IllegalAccessException, NoSuchFieldException {
		Object value = null;
		
		if (field != null) {
			if (Modifier.isPublic(field.getModifiers())) {
				value = field.get(bean);
			} else {
				field.setAccessible(true);
				value = field.get(bean);
				field.setAccessible(false);
			}
		}
		
		return value;
	}
	
	/**
	 * Returns the first declared field with this name, from the runtime class upward, so a
	 * subclass field hides a superclass one. If no level declares it, the NoSuchFieldException
	 * from the last level searched is rethrown. For example, a field declared only in the parent
	 * is found on the second pass, after one caught exception.
	 */
	public static Field getField(Object bean, String fieldName) throws NoSuchFieldException, SecurityException {
		Class<?> cls = bean.getClass();
		Field f = null;
		// Bejárjuk az összes osztály field-jeit az ős osztályokig
		while (cls != null && f == null) {
			try {
				f = cls.getDeclaredField(fieldName);
			} catch (NoSuchFieldException e) {
				cls = cls.getSuperclass();
				if (cls == null) throw e;
			}
		}
		return f;
	}
	
	/**
	 * Uses the same upward search as getField, but reports a missing field as false instead of
	 * throwing.
	 */
	public static boolean hasField(Object bean, String fieldName) throws NoSuchFieldException, SecurityException {
		boolean result = false;
		Class<?> cls = bean.getClass();
		Field f = null;
		// Bejárjuk az összes osztály field-jeit az ős osztályokig
		while (cls != null && f == null) {
			try {
				f = cls.getDeclaredField(fieldName);
				// TODO field típus ellenőrzése
				result = true;
			} catch (NoSuchFieldException e) {
				cls = cls.getSuperclass();
				if (cls == null) result = false;
			}
		}
		
		return result;
	}

	/**
	 * Looks up a public method, declared or inherited, named set plus the field name with its
	 * first letter in upper case, taking exactly the field's type. For a field count of type int,
	 * that is setCount(int). If none exists, NoSuchMethodException is thrown.
	 */
	public static Method getFieldSetter(Object bean, Field field) throws SecurityException, NoSuchMethodException {
		Class<?> cls = bean.getClass();
		Method m = null;
	  	Class[] cArg = new Class[1]; 
	  	cArg[0] = field.getType();
	  	m = cls.getMethod("set" + field.getName().substring(0, 1).toUpperCase() + field.getName().substring(1), cArg);
	  	
	  	return m;
	}

	public static Method getFieldGetter(Object bean, Field field) throws SecurityException, NoSuchMethodException {
		Class<?> cls = bean.getClass();
		Method m = null;
	  	Class[] cArg = new Class[0];  
	  	// Only the get prefix is tried, so a boolean getter that starts with is is not found and
	  	// NoSuchMethodException is thrown.
	  	m = cls.getMethod("get" + field.getName().substring(0, 1).toUpperCase() + field.getName().substring(1), cArg);
	  	
	  	return m;
	}

	/**
	 * First tries a public no-argument method named exactly fieldName. Unless the name already
	 * starts with get, it then tries the getter form. For name, that is name() and then getName();
	 * for getName, only getName(). The method found is invoked with no arguments.
	 */
	public static Object getMethodValue(Object bean, String fieldName) throws SecurityException, NoSuchMethodException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		Class<?> cls = bean.getClass();
		Method m = null;
	  	Class[] cArg = new Class[0];  
		// Bejárjuk az összes osztály metódusait az ős osztályokig
	  	while (cls != null && m == null) {
	  		try {
	  			m = cls.getMethod(fieldName, cArg);
	  		} catch (NoSuchMethodException e) {
	  			try {
		  			// Ha nem találja meg, akkor keressen rá get<FieldName> névvel 
	  				if (!fieldName.startsWith("get")) {
	  					m = cls.getMethod("get" + fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1), cArg);
	  				} else {
	  					throw e;
	  				}
	  			} catch (NoSuchMethodException e2) {
	  				// Erre a szintre nem sikerült, de keressük az ős osztályokban is
	  				cls = cls.getSuperclass();
	  				// When both lookups fail at every level up to the top of the chain, the last
	  				// NoSuchMethodException reaches the caller.
	  				if (cls == null) throw e2;
	  			}
	  		}
	  	}
		if (m != null) {
			return m.invoke(bean, (Object[]) null);
		} else {
			return "";
		}

	}

	/**
	 * Here fieldName is a method name. Only a public method with exactly these parameter types is
	 * found, and it is invoked with the given parameters.
	 */
	public static Object getMethodValue(Object bean, String fieldName, Class[] parameterTypes, Object[] parameters) throws SecurityException, NoSuchMethodException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		Class<?> cls = bean.getClass();
		Method m = null;
		m = cls.getMethod(fieldName, parameterTypes);
		if (m != null) {
			return m.invoke(bean, parameters);
		} else {
			return "";
		}
	}
	
	// TODO JavaBean clone
	public static <T extends Object> T cloneObject(T obj) 
			throws XMLStreamException, IOException
	{
		// Copies by writing the object to XML and reading it back as its runtime class, so the
		// copy holds only what XMLMapper writes and reads back.
		String xml = XMLMapper.toXML(obj);
		T res =  XMLMapper.fromXML(xml, (Class<T>) obj.getClass());
		return res;
	}

	public static <A> Annotation getFieldAnnotation(Object bean, Class<A> annotation) {
		return null;
	}
	
}
