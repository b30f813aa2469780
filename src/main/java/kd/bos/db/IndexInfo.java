/*
 * Holds an index name and its column list. The constructor takes the list and getIndexFieldInfos
 * returns it as it is; addIndexFieldInfo appends to it.
 */
package kd.bos.db;

import java.util.List;

/**
 * One index of a table as DB.getIndexInfo reports it: its name and its columns in index order.
 */
public class IndexInfo {

    private final String indexName;
    /**
     * The list is not copied, so it must be mutable for addIndexFieldInfo; one made by List.of
     * would throw UnsupportedOperationException.
     */
    private final List<IndexFieldInfo> indexFieldInfos;

    public IndexInfo(String indexName, List<IndexFieldInfo> indexFieldInfos) {
        this.indexName = indexName;
        this.indexFieldInfos = indexFieldInfos;
    }

    public String getIndexName() {
        return indexName;
    }

    public List<IndexFieldInfo> getIndexFieldInfos() {
        return indexFieldInfos;
    }

    public void addIndexFieldInfo(IndexFieldInfo indexFieldInfo) {
        indexFieldInfos.add(indexFieldInfo);
    }

    /**
     * One column of an index (or the expression of a function index) and its sort type, ASC or
     * DESC.
     */
    public static class IndexFieldInfo {

        private final String fieldName;
        /**
         * Kept as plain text; nothing checks that it is ASC or DESC.
         */
        private final String sortType;

        public IndexFieldInfo(String fieldName, String sortType) {
            this.fieldName = fieldName;
            this.sortType = sortType;
        }

        public String getFieldName() {
            return fieldName;
        }

        public String getSortType() {
            return sortType;
        }
    }
}
