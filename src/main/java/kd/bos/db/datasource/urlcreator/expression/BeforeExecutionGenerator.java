/*
 * Walks a parsed XML tree and turns the bind elements under before_execution elements into
 * ValueBinder objects, all collected in one BeforeExecutionHandle. dom4j calls visit for every
 * element during accept, so the generator ignores every element except before_execution and reads
 * that element's direct bind children itself. Each bind's target attribute is paired with a value
 * that transValue builds from each of the bind's element children. Read the filled handle with
 * getHandle after the walk.
 */
package kd.bos.db.datasource.urlcreator.expression;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.VisitorSupport;

public class BeforeExecutionGenerator extends VisitorSupport {
    /**
     * Shared by all visits, so binders from several before_execution elements end up in this one
     * handle, in document order.
     */
    private final BeforeExecutionHandle handle = new BeforeExecutionHandle();

    @Override
    public void visit(Element node) {
        if (node == null) {
            return;
        }
        if (!node.getName().equals("before_execution")) {
            return;
        }
        for (Node item : node.content()) {
            if (!(item instanceof Element)) {
                continue;
            }
            Element bind = (Element) item;
            if (!bind.getName().equals("bind")) {
                continue;
            }
            String target = bind.attributeValue("target");
            // A bind with no child nodes adds nothing, and so does one whose children are all
            // text, since only element children become values.
            if (bind.content().isEmpty()) {
                continue;
            }
            for (Node value : bind.content()) {
                if (value instanceof Element) {
                    // Each element child becomes its own binder with the same target, so a bind
                    // with two value elements yields two binders.
                    handle.addBinder(new ValueBinder(target, transValue((Element) value)));
                }
            }
        }
    }

    /**
     * A string element gives its text, and a list element gives the values of its element
     * children. A map element gives a TreeMap built from its kv children, and any other name gives
     * null.
     */
    private Object transValue(Element node) {
        if (node.getName().equals("string")) {
            return node.getText();
        }
        if (node.getName().equals("list")) {
            if (node.content() == null || node.content().isEmpty()) {
                return Collections.emptyList();
            } else {
                List<String> list = new ArrayList<>(node.content().size());
                for (Node value : node.content()) {
                    if (value instanceof Element) {
                        list.add((String) transValue((Element) value));
                    }
                }
                return list;
            }
        }
        if (node.getName().equals("map")) {
            if (node.content() == null || node.content().isEmpty()) {
                return Collections.emptyMap();
            } else {
                // TreeMap keeps keys sorted, so kv key=b value=2 followed by kv key=a value=1
                // gives {a=1, b=2}; a repeated key keeps the last value.
                Map<String, String> map = new TreeMap<>();
                for (Node value : node.content()) {
                    if (!(value instanceof Element)) {
                        continue;
                    }
                    Element element = (Element) value;
                    // Unlike the other names, kv is matched ignoring case, so KV also counts.
                    if (value.getName().equalsIgnoreCase("kv")) {
                        map.put(element.attributeValue("key"), element.attributeValue("value"));
                    }
                }
                return map;
            }
        }
        return null;
    }

    public BeforeExecutionHandle getHandle() {
        return handle;
    }
}
