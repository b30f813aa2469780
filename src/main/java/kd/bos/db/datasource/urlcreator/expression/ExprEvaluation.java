/*
 * Evaluates SpEL expressions with a Parameter as the root object, named variables and a set of
 * static helper methods. The context uses read-only data binding, so expressions can read
 * properties but not write them, and method calls resolve only through ExtMethodResolver.
 * Variables are kept both in the context and in a local map so that copy can carry them into a new
 * evaluation.
 */
package kd.bos.db.datasource.urlcreator.expression;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ClassUtils;
import org.springframework.core.convert.TypeDescriptor;
import org.springframework.expression.AccessException;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.MethodExecutor;
import org.springframework.expression.MethodResolver;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.ReflectiveMethodExecutor;
import org.springframework.expression.spel.support.SimpleEvaluationContext;

/**
 * 表达式的处理
 * */
public final class ExprEvaluation {
    private final ExpressionParser parser;
    private final SimpleEvaluationContext context;
    private final Parameter parameter;
    /**
     * Mirrors the context's variables, since copy has to read them back and each instance builds
     * its own context.
     */
    private final Map<String, Object> variables = new HashMap<>();

    public ExprEvaluation(Parameter parameter) {
        this.parameter = parameter;
        this.parser = new SpelExpressionParser();
        SimpleEvaluationContext.Builder builder = SimpleEvaluationContext.forReadOnlyDataBinding();
        // One resolver is shared by all evaluations, and it is filled when its class loads.
        builder.withMethodResolvers(ExtMethodResolver.instance);
        this.context = builder.build();
    }

    public <T> T eval(String expr, Class<T> tClass) {
        // The text is parsed anew on each call and evaluated with the parameter as root. A bare
        // name reads a property of the parameter and #name reads a variable; the result is
        // converted to tClass.
        return parser.parseExpression(expr).getValue(context, parameter, tClass);
    }

    /**
     * A repeated name replaces the earlier value.
     */
    public void setVariable(String name, Object value) {
        variables.put(name, value);
        context.setVariable(name, value);
    }

    /**
     * The copy shares the parameter and starts with the variables set so far, but gets its own
     * context, so variables set on it stay local to it.
     */
    public ExprEvaluation copy() {
        ExprEvaluation copy = new ExprEvaluation(parameter);
        variables.forEach(copy::setVariable);
        return copy;
    }

    /**
     * 实现静态拓展方法的加载
     * */
    public static class ExtMethodResolver implements MethodResolver {
        /**
         * Static methods listed by name, each list holding every overload with that name.
         */
        private final Map<String, List<Method>> map = new HashMap<>();
        public static final ExtMethodResolver instance;

        public ExtMethodResolver() {
            registerMethod(ExprExtFunctions.class);
        }

        static {
            // Built once when the class loads, registering the static methods of ExprExtFunctions.
            instance = new ExtMethodResolver();
        }

        public void registerMethod(Class<?> clasz) {
            // getMethods returns only public methods, inherited ones included, and only the static
            // ones are kept.
            for (Method method : clasz.getMethods()) {
                if (Modifier.isStatic(method.getModifiers())) {
                    List<Method> methods = map.computeIfAbsent(method.getName(), k -> new ArrayList<>());
                    methods.add(method);
                }
            }
        }

        @Override
        public MethodExecutor resolve(EvaluationContext context, Object targetObject, String name,
                                      List<TypeDescriptor> argumentTypes) throws AccessException {
            // The target object is ignored, so a matching name resolves whatever the call is made
            // on. The first method with the same argument count whose parameters accept every
            // argument type is wrapped for reflective invocation; with no match, null is returned
            // and SpEL reports the method as not found.
            List<Method> methods = map.get(name);
            if (methods == null || methods.isEmpty()) {
                return null;
            }
            for (Method method : methods) {
                if (method.getParameterCount() != argumentTypes.size()) {
                    continue;
                }
                Class<?>[] parameterTypes = method.getParameterTypes();
                boolean match = true;
                for (int i = 0; i < parameterTypes.length; i++) {
                    TypeDescriptor typeDescriptor = argumentTypes.get(i);
                    // A null argument type counts as assignable to any non-primitive parameter,
                    // and autoboxing lets Integer match int.
                    if (!ClassUtils.isAssignable(typeDescriptor == null ? null : typeDescriptor.getType(), parameterTypes[i])) {
                        match = false;
                        break;
                    }
                }
                if (match) {
                    return new ReflectiveMethodExecutor(method);
                }
            }
            return null;
        }
    }
}
