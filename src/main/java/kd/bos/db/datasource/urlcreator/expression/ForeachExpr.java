/*
 * Repeats its child expressions once for each element of a collection, array or map read by an
 * expression. It writes open before the first round, delimiter between rounds and close after the
 * last. Each round runs on a copy of the evaluation that holds the element under the item name, so
 * that variable never leaks into the outer evaluation.
 */
package kd.bos.db.datasource.urlcreator.expression;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class ForeachExpr implements Expr {
    private final String collection;
    private final String item;
    private final String delimiter;
    private final String open;
    private final String close;
    private final List<Expr> children;

    public ForeachExpr(String collection, String item, String delimiter, String open, String close,
                       List<Expr> children) {
        if (collection == null || collection.trim().isEmpty()) {
            throw new IllegalArgumentException("collection can not be null or empty");
        }
        if (item == null || item.trim().isEmpty()) {
            throw new IllegalArgumentException("item can not be null or empty");
        }
        this.collection = collection;
        this.item = item;
        this.delimiter = delimiter;
        this.open = open;
        this.close = close;
        // Null children, which come from text nodes or unknown elements, are dropped here.
        this.children = new ArrayList<>(children.size());
        for (Expr expr : children) {
            if (expr == null) {
                continue;
            }
            this.children.add(expr);
        }
    }

    @Override
    public void exec(ExprEvaluation evaluation, StringBuilder result) {
        // The collection attribute is an expression; a null result writes nothing, not even open
        // or close.
        Object value = evaluation.eval(collection, Object.class);
        if (value == null) {
            return;
        }
        List<Object> list = normalizeCollection(value);
        if (list == null) {
            throw new RuntimeException("foreach element collection not collection or array");
        }
        // For three elements with open (, delimiter , and close ), the rounds write ( x , then y ,
        // then z ). One element gives open, its output and close, and an empty list writes
        // nothing.
        for (int i = 0; i < list.size(); i++) {
            if (i == 0 && open != null) {
                result.append(open);
            }
            ExprEvaluation itemEvaluation = evaluation.copy();
            itemEvaluation.setVariable(item, list.get(i));
            for (Expr expr : children) {
                expr.exec(itemEvaluation, result);
            }
            if (i < list.size() - 1 && delimiter != null) {
                result.append(delimiter);
            }
            if (i == list.size() - 1 && close != null) {
                result.append(close);
            }
        }
    }

    /**
     * Collections are copied in their iteration order and arrays element by element, with
     * primitives boxed. Maps give their entries, so the item is a Map.Entry; anything else gives
     * null, which exec reports as an error.
     */
    private List<Object> normalizeCollection(Object object) {
        if (object instanceof Collection) {
            return new ArrayList<>((Collection<?>) object);
        }
        if (object.getClass().isArray()) {
            int length = Array.getLength(object);
            List<Object> list = new ArrayList<>(length);
            for (int i = 0; i < length; i++) {
                list.add(Array.get(object, i));
            }
            return list;
        }
        if (object instanceof Map) {
            return new ArrayList<>(((Map<?, ?>) object).entrySet());
        }
        return null;
    }
}
