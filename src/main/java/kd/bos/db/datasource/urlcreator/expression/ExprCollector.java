/*
 * Turns the stmt elements under each execution element into expression trees keyed by their id
 * attribute. dom4j calls visit for every element in the walked subtree, but only execution
 * elements are handled, and their direct stmt children are read here. Each stmt becomes a ListExpr
 * of its converted children. trans recurses through nested if, foreach and smart_wrap elements.
 */
package kd.bos.db.datasource.urlcreator.expression;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.VisitorSupport;

/**
 * 数据源的描述语句的构建
 * */
public class ExprCollector extends VisitorSupport {
    private final Map<String, Expr> exprMap = new HashMap<>();

    @Override
    public void visit(Element node) {
        if (node.getName().equalsIgnoreCase("execution")) {
            for (Node n : node.content()) {
                if (n instanceof Element) {
                    collect((Element) n);
                }
            }
        }
    }

    private void collect(Element element) {
        if (element.getName().equalsIgnoreCase("stmt")) {
            List<Expr> exprList = new ArrayList<>(element.content().size());
            for (Node node : element.content()) {
                exprList.add(trans(node));
            }
            String stmtId = element.attributeValue("id");
            // A repeated id replaces the earlier statement, so the last stmt with that id wins.
            exprMap.put(stmtId, new ListExpr(exprList));
        }
    }

    /**
     * Element names are matched ignoring case. Text nodes and unknown elements give null. ListExpr
     * and ForeachExpr drop nulls, so text between tags under stmt, if or foreach adds nothing.
     */
    private Expr trans(Node node) {
        if (node instanceof Element) {
            Element element = (Element) node;
            if (node.getName().equalsIgnoreCase("if")) {
                String test = element.attributeValue("test");
                List<Expr> exprList = new ArrayList<>(element.content().size());
                for (Node n : element.content()) {
                    exprList.add(trans(n));
                }
                Expr expr = new ListExpr(exprList);
                // IfExpr checks the test attribute, so an if without one fails while the tree is
                // built.
                return new IfExpr(test, expr);
            }
            if (node.getName().equalsIgnoreCase("echo")) {
                //回显
                String value = element.getText();
                return new EchoExpr(value);
            }
            if (node.getName().equalsIgnoreCase("foreach")) {
                String collection = element.attributeValue("collection");
                String item = element.attributeValue("item");
                // delimiter, open and close may be absent and stay null, in which case ForeachExpr
                // writes nothing for them.
                String delimiter = element.attributeValue("delimiter");
                String open = element.attributeValue("open");
                String close = element.attributeValue("close");
                List<Expr> exprList = new ArrayList<>(element.content().size());
                for (Node n : element.content()) {
                    exprList.add(trans(n));
                }
                return new ForeachExpr(collection, item, delimiter, open, close, exprList);
            }
            if (node.getName().equalsIgnoreCase("smart_wrap")) {
                String open = element.attributeValue("open");
                String close = element.attributeValue("close");
                List<Expr> exprList = new ArrayList<>(element.content().size());
                for (Node n : element.content()) {
                    exprList.add(trans(n));
                }
                return new SmartWrapExpr(open, close, exprList);
            }
        }
        return null;
    }

    public Map<String, Expr> getExprMap() {
        return exprMap;
    }
}
