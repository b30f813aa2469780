/*
 * Builds a Description from a parsed document. When it reaches a description element, it runs a
 * BeforeExecutionGenerator and an ExprCollector over that element's subtree and combines their
 * results.
 */
package kd.bos.db.datasource.urlcreator.expression;

import org.dom4j.Element;
import org.dom4j.VisitorSupport;

public class DescriptionGenerator extends VisitorSupport {
    /**
     * Stays null until a description element is visited; if a document holds more than one, the
     * last one wins.
     */
    private Description description;

    @Override
    public void visit(Element node) {
        if (node.getName().equals("description")) {
            BeforeExecutionGenerator beforeExecutionGenerator = new BeforeExecutionGenerator();
            node.accept(beforeExecutionGenerator);

            ExprCollector exprCollector = new ExprCollector();
            node.accept(exprCollector);

            description = new Description(beforeExecutionGenerator.getHandle(), exprCollector.getExprMap());
        }
    }

    public Description getDescription() {
        return description;
    }
}
