/*
 * Holds the binders built from a description's before_execution section and applies them to a
 * bean.
 */
package kd.bos.db.datasource.urlcreator.expression;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

/**
 * 执行前处理, 主要用来把配置bind的参数绑定上
 * @see ValueBinder
 * */
public class BeforeExecutionHandle {
    private final List<ValueBinder> binderList = new ArrayList<>();

    /**
     * Applies the binders to the bean in the order they were added. A null bean is a no-op, and an
     * exception from one binder stops the binders after it.
     */
    public void bind(Object bean) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        if (bean == null) {
            return;
        }
        if (!binderList.isEmpty()) {
            for (ValueBinder valueBinder : binderList) {
                valueBinder.bind(bean);
            }
        }
    }

    public void addBinder(ValueBinder binder) {
        binderList.add(binder);
    }
}
