/*
 * Adapts one or more JavaBeans to a dataset model, exposing bean properties as named values and
 * moving a cursor over the bean array. Beans are either set explicitly, which marks them as
 * manual, or looked up from request, session or servlet context attributes according to a scope
 * bit mask. Field names are mapped to property names through an optional field group, then read
 * and written by introspection on the current bean. checkIndex keeps the cursor within the bean
 * count and above the pagination offset that retrieve sets.
 */
package com.meltatra.jato.model;

import com.meltatra.jato.RequestContext;
import com.meltatra.jato.RequestParticipant;
import com.meltatra.jato.util.TypeConverter;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Method;

public class BeanAdapterModel implements DatasetModel, RetrievingModel, RequestParticipant, Serializable {
	public BeanAdapterModel() {
		this.beans = EMPTY_OBJECT_ARRAY;
	}

	public BeanAdapterModel(Object bean) {
		this.beans = (new Object[] { bean });
	}

	public BeanAdapterModel(Object[] beans) {
		this.beans = beans;
	}

	public RequestContext getRequestContext() {
		return requestContext;
	}

	public void setRequestContext(RequestContext requestContext) {
		this.requestContext = requestContext;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * When beans were not set manually, an empty array triggers a scope lookup, and a null result
	 * is replaced by the empty array so later length checks hold. Returns the first bean, not the
	 * bean under the cursor.
	 */
	public Object getBean() {
		if (!beansSetManually) {
			if (beans.length == 0) {
				beans = findBeans();
				if (beans == null) {
					beans = EMPTY_OBJECT_ARRAY;
				}
			}
		}
		if (beans.length > 0) {
			return beans[0];
		} else {
			return null;
		}
	}

	public Object[] getBeans() {
		if (!beansSetManually) {
			if (beans.length == 0) {
				beans = findBeans();
				if (beans == null) {
					beans = EMPTY_OBJECT_ARRAY;
				}
			}
		}
		return beans;
	}

	/**
	 * A non-null bean pins the array and stops scope lookups; null clears the array and re-enables
	 * lookups. Either way the cursor goes back to -1.
	 */
	public void setBean(Object bean) {
		if (bean != null) {
			beans = (new Object[] { bean });
			beansSetManually = true;
		} else {
			beans = EMPTY_OBJECT_ARRAY;
			beansSetManually = false;
		}
		setIndex(-1);
	}

	public void setBeans(Object[] beans) {
		if (beans != null) {
			this.beans = beans;
			beansSetManually = true;
		} else {
			this.beans = EMPTY_OBJECT_ARRAY;
			beansSetManually = false;
		}
		setIndex(-1);
	}

	public int getBeanScope() {
		return scope;
	}

	public void setBeanScope(int i) {
		scope = i;
	}

	public String getBeanScopeAttributeName() {
		return scopeAttributeName;
	}

	public void setBeanScopeAttributeName(String scopeAttributeName) {
		this.scopeAttributeName = scopeAttributeName;
	}

	/**
	 * Tries request, then session, then application attributes, and stops at the first non-null
	 * hit; for example, scope 6 checks session and then application and skips the request. An
	 * array attribute becomes the bean array, and any other object is wrapped in a one-element
	 * array. A request context is needed whenever a scope bit is set.
	 */
	protected Object[] findBeans() {
		if (getBeanScope() == BEAN_SCOPE_NONE || getBeanScopeAttributeName() == null) {
			return EMPTY_OBJECT_ARRAY;
		}
		Object scopedBean = null;
		if ((getBeanScope() & BEAN_SCOPE_REQUEST) > 0) {
			scopedBean = getRequestContext().getRequest().getAttribute(getBeanScopeAttributeName());
		}
		if (scopedBean == null && (getBeanScope() & BEAN_SCOPE_SESSION) > 0) {
			scopedBean = getRequestContext().getRequest().getSession().getAttribute(getBeanScopeAttributeName());
		}
		if (scopedBean == null && (getBeanScope() & BEAN_SCOPE_APPLICATION) > 0) {
			scopedBean = getRequestContext().getServletContext().getAttribute(getBeanScopeAttributeName());
		}
		if (scopedBean != null) {
			if (scopedBean.getClass().isArray()) {
				return (Object[]) scopedBean;
			} else {
				return new Object[] { scopedBean };
			}
		} else {
			return EMPTY_OBJECT_ARRAY;
		}
	}

	/**
	 * Introspects the bean's runtime class and returns the descriptor whose name matches exactly.
	 * Gives null for a null bean or when no property matches.
	 */
	protected PropertyDescriptor getPropertyDescriptor(Object bean, String name) throws IntrospectionException {
		if (bean == null) {
			return null;
		}
		BeanInfo beanInfo = Introspector.getBeanInfo(bean.getClass());
		PropertyDescriptor[] descriptors = beanInfo.getPropertyDescriptors();
		for (int i = 0; i < descriptors.length; i++) {
			if (descriptors[i].getName().equals(name)) {
				return descriptors[i];
			}
		}
		return null;
	}

	/**
	 * An array property yields its first element, and an empty result yields null.
	 */
	public Object getValue(String name) {
		Object[] values = getValues(validateName(name));
		if (values != null && values.length > 0) {
			return values[0];
		} else {
			return null;
		}
	}

	public void setValue(String name, Object value) {
		setValues(validateName(name), new Object[] { value });
	}

	/**
	 * Reads the property through its getter on the current bean; a missing bean, property or
	 * getter gives an empty array. Object arrays, including null, are returned as they are.
	 * Primitive arrays are boxed element by element, so an int[] {3, 4} becomes Integer 3 and 4. A
	 * scalar is wrapped in a one-element array. Any failure is rethrown as ValidationException
	 * naming the property.
	 */
	public Object[] getValues(String name) {
		name = validateName(name);
		Object bean = null;
		try {
			bean = getCurrentBean();
			if (bean == null) {
				return EMPTY_OBJECT_ARRAY;
			}
			PropertyDescriptor pd = getPropertyDescriptor(bean, name);
			if (pd == null) {
				return EMPTY_OBJECT_ARRAY;
			}
			Method m = pd.getReadMethod();
			if (m == null) {
				return EMPTY_OBJECT_ARRAY;
			}
			Object result = m.invoke(bean, EMPTY_OBJECT_ARRAY);
			if (m.getReturnType().isArray()) {
				if (result == null || result instanceof Object[]) {
					return (Object[]) result;
				}
				Object[] array = new Object[Array.getLength(result)];
				for (int i = 0; i < array.length; i++) {
					array[i] = Array.get(result, i);
				}
				return array;
			} else {
				return new Object[] { result };
			}
		} catch (Exception e) {
			throw new ValidationException(new StringBuffer().append("Exception caught getting value for property \"").append(name).append("\"").toString(), e);
		}
	}

	/**
	 * Null or empty values, or a missing bean, property or one-argument setter, are silently
	 * ignored. An array parameter receives a new array of its component type holding all the
	 * values. A scalar parameter receives only values[0], converted by TypeConverter to the
	 * parameter type.
	 */
	public void setValues(String name, Object[] values) {
		name = validateName(name);
		Object value = null;
		try {
			if (values == null || values.length == 0) {
				return;
			}
			Object bean = getCurrentBean();
			if (bean == null) {
				return;
			}
			PropertyDescriptor pd = getPropertyDescriptor(bean, name);
			if (pd == null) {
				return;
			}
			Method m = pd.getWriteMethod();
			if (m == null) {
				return;
			}
			Class[] types = m.getParameterTypes();
			if (types.length != 1) {
				return;
			}
			if (types[0].isArray()) {
				value = Array.newInstance(types[0].getComponentType(), values.length);
				for (int i = 0; i < values.length; i++) {
					Array.set(value, i, values[i]);
				}
			} else {
				value = TypeConverter.asType(types[0], values[0]);
			}
			m.invoke(bean, value);
		} catch (Exception e) {
			throw new ValidationException(new StringBuffer().append("Exception caught setting value for property \"").append(name).append("\", value was \"").append(value).append("\" (type = ").append((value != null) ? value.getClass().getName() : "null").append("\"").toString(),
					e);
		}
	}

	public int getSize() throws ModelControlException {
		return getBeans().length;
	}

	public void setSize(int i) throws ModelControlException {
		throw new ModelControlException(new StringBuffer().append("Cannot set the size of a ").append(getClass().getName()).toString());
	}

	public int getLocationOffset() {
		return locationOffset;
	}

	protected void setLocationOffset(int i) {
		locationOffset = i;
	}

	public int getLocation() throws ModelControlException {
		return getIndex();
	}

	/**
	 * Rejects only indexes past the last bean. A negative index is stored, and checkIndex may
	 * later move it up to the offset.
	 */
	public void setLocation(int i) throws ModelControlException {
		if (i > getBeans().length - 1) {
			throw new ModelControlException(new StringBuffer().append("Location is beyond the end of the current bean array (").append(i).append(" > ").append(getBeans().length - 1).append(")").toString());
		}
		setIndex(i);
	}

	protected int getIndex() {
		return index;
	}

	protected void setIndex(int i) {
		index = i;
	}

	/**
	 * Returns false and adjusts the index when it lies outside the usable range. With no beans,
	 * the index becomes -1 and the offset resets to 0. An index past the end moves to the last
	 * bean, and an index below the offset moves to the offset when there are more beans than the
	 * offset. For example, with 5 beans and offset 2, index 7 becomes 4 and index 0 becomes 2.
	 */
	protected boolean checkIndex() {
		if (getBeans().length == 0) {
			setIndex(-1);
			setLocationOffset(0);
			return false;
		}
		if (getIndex() >= getBeans().length) {
			setIndex(getBeans().length - 1);
			return false;
		}
		if (getIndex() < getLocationOffset() && getBeans().length > getLocationOffset()) {
			setIndex(getLocationOffset());
			return false;
		}
		return true;
	}

	/**
	 * Normalizes the index first, so a cursor left at -1 with beans present moves to the offset
	 * and returns that bean.
	 */
	public Object getCurrentBean() {
		checkIndex();
		if (getIndex() != -1) {
			return getBeans()[getIndex()];
		} else {
			return null;
		}
	}

	/**
	 * Places the cursor one before the offset so that the next call to next lands on the first row
	 * of the page.
	 */
	public void beforeFirst() throws ModelControlException {
		setIndex(getLocationOffset() - 1);
	}

	public boolean first() throws ModelControlException {
		setIndex(getLocationOffset());
		return checkIndex();
	}

	public boolean last() throws ModelControlException {
		setIndex(getBeans().length - 1);
		return checkIndex();
	}

	/**
	 * At the end, checkIndex pulls the index back to the last bean and returns false, which ends a
	 * loop over the rows.
	 */
	public boolean next() throws ModelControlException {
		setIndex(getLocation() + 1);
		return checkIndex();
	}

	public boolean previous() throws ModelControlException {
		setIndex(getLocation() - 1);
		return checkIndex();
	}

	public Object execute(ModelExecutionContext context) throws ModelControlException {
		if (context == null) {
			throw new IllegalArgumentException("Context passed to the execute() method cannot be null because it requires specification of an operation name");
		}
		if (context.getOperationName() == null) {
			throw new IllegalArgumentException("Context operation name cannot be null");
		}
		if (!context.getOperationName().equals("retrieve")) {
			throw new IllegalArgumentException(new StringBuffer().append("Unknown context operation name \"").append(context.getOperationName()).append("\"").toString());
		}
		return retrieve(context);
	}

	/**
	 * Unless beans were set manually, re-reads the scoped beans on every call, then takes the
	 * pagination offset from a dataset context. Leaves the cursor unchanged and always returns
	 * null.
	 */
	public Object retrieve(ModelExecutionContext context) throws ModelControlException {
		if (!beansSetManually) {
			beans = findBeans();
		}
		if (context != null && context instanceof DatasetModelExecutionContext) {
			setLocationOffset(DatasetModelExecutionContextImpl.calculatePaginationOffset(this, (DatasetModelExecutionContext) context));
		}
		return null;
	}

	public void setFieldGroup(ModelFieldGroup fg) {
		fieldGroup = fg;
	}

	public ModelFieldGroup getFieldGroup() {
		return fieldGroup;
	}

	protected void setBeanClass(Class beanClass) {
		this.beanClass = beanClass;
	}

	protected Class getBeanClass() {
		return beanClass;
	}

	/**
	 * Rejects null or blank names. When the field group has a descriptor for the name with a
	 * non-blank property name, that property name is used instead; a descriptor of another type
	 * throws ClassCastException.
	 */
	protected String validateName(String name) {
		if (null == name || name.trim().length() == 0) {
			throw new IllegalArgumentException("The 'name' parameter cannot be null or blank");
		}
		BeanPropertyFieldDescriptor fd = null;
		if (null != getFieldGroup()) {
			fd = (BeanPropertyFieldDescriptor) getFieldGroup().getFieldDescriptor(name);
		}
		if (null == fd || null == fd.getPropertyName() || fd.getPropertyName().trim().length() == 0) {
			return name;
		}
		return fd.getPropertyName();
	}

	private static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];
	private String name;
	private Object[] beans;
	private int index;
	private int locationOffset;
	private Class beanClass;
	private ModelFieldGroup fieldGroup;
	/**
	 * Not serialized, so after deserialization it must be set again before any scope lookup.
	 */
	private transient RequestContext requestContext;
	private int scope;
	private String scopeAttributeName;
	private boolean beansSetManually;
	public static final int UNDEFINED_ROW_INDEX = -1;
	public static final int BEAN_SCOPE_NONE = 0;
	/**
	 * Scope values are bits combined with OR, and 7 sets all three.
	 */
	public static final int BEAN_SCOPE_REQUEST = 1;
	public static final int BEAN_SCOPE_SESSION = 2;
	public static final int BEAN_SCOPE_APPLICATION = 4;
	public static final int BEAN_SCOPE_ANY = 7;
}
