/*
 * Assigns a fixed value to a named bean property by looking up its JavaBeans setter through
 * Commons BeanUtils and invoking it reflectively.
 */
package kd.bos.db.datasource.urlcreator.expression;

import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * 通过反射绑定结果到对象
 */
public class ValueBinder {

    private final String target;
    private final Object value;

    public ValueBinder(String target, Object value) {
        this.target = target;
        this.value = value;
    }

    public void bind(Object bean) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        // A null bean is ignored rather than treated as an error.
        if(bean == null)
            return;
        PropertyDescriptor propertyDescriptor = PropertyUtils.getPropertyDescriptor(bean, target);
        Method method = PropertyUtils.getWriteMethod(propertyDescriptor);
        // Any exception thrown by the setter reaches the caller wrapped in
        // InvocationTargetException.
        method.invoke(bean, value);
    }
}
