/*
 * Produces the driver class name, URLs and sharding ids by running named statements from the
 * Description that the factory returns for this database type. Each public method builds a
 * Parameter from the DBConfig (addresses, credentials, flags and merged URL properties) and passes
 * it to execute. execute looks up the Execution by id and runs it. createShardingId first builds
 * the ksql URL and passes its query-less part to the shardingId statement as the extra "urlId"
 * value. Failures inside execute come out as KDException.
 */
package kd.bos.db.datasource.urlcreator;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import kd.bos.db.DBType;
import kd.bos.db.datasource.DBConfig;
import kd.bos.db.datasource.urlcreator.expression.Description;
import kd.bos.db.datasource.urlcreator.expression.DescriptionFactory;
import kd.bos.db.datasource.urlcreator.expression.Execution;
import kd.bos.db.datasource.urlcreator.expression.MapOperator;
import kd.bos.db.datasource.urlcreator.expression.Parameter;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * 通过数据源描述文件中按id定义的表达式生成驱动类名、URL和shardingId
 */
public class DataSourceURLCreatorExpressionImpl implements DataSourceURLCreator {

    private static final String STMT_ID_DRIVER_CLASS_NAME = "driverClassName";

    private static final String STMT_ID_KSQL_PREFIX = "ksqlPrefix";

    private static final String STMT_ID_JDBC_URL = "jdbcUrl";

    private static final String STMT_ID_SHARDING_ID = "shardingId";

    private final DescriptionFactory descriptionFactory;

    private final DBType dbType;

    /**
     * 如果这个实例为null，那么在{@link #createParameter(DBConfig)}中会创建空的Map来对应{@link Parameter#properties}
     */
    private final @Nullable
    GlobalURLParameter globalURLParameter;

    public DataSourceURLCreatorExpressionImpl(DescriptionFactory descriptionFactory, DBType dbType) {
        this(descriptionFactory, dbType, null);
    }

    public DataSourceURLCreatorExpressionImpl(DescriptionFactory descriptionFactory, DBType dbType, @Nullable GlobalURLParameter globalURLParameter) {
        this.descriptionFactory = descriptionFactory;
        this.dbType = dbType;
        this.globalURLParameter = globalURLParameter;
    }

    protected Description getDescription() {
        // Fetched from the factory on every execute call, not held by this instance.
        return descriptionFactory.getDescription(dbType);
    }

    private String execute(String id, Parameter parameter) {
        // Statements run this way get an empty, immutable extra-parameter map.
        return execute(id, parameter, Collections.emptyMap());
    }

    private String execute(String id, Parameter parameter, Map<String, Object> extParameter) {
        try {
            Description description = getDescription();

            Execution execution = description.getExecutionById(id);
            if (execution == null) {
                // A missing statement id throws RuntimeException, which the catch below converts
                // into a KDException.
                throw new RuntimeException("Can not read the stmt from datasource description file. The db type is: " + dbType + ", the stmt id is: " + id);
            }
            // The statement receives parameter.copy() rather than the caller's Parameter instance.
            return execution.exec(parameter.copy(), extParameter);
        } catch (Exception e) {
            // KDExceptions pass through unchanged. Anything else is wrapped with the dataSource
            // error code and the original message as its argument.
            if (e instanceof KDException) {
                throw (KDException) e;
            } else {
                throw new KDException(e, BosErrorCode.dataSource, new Object[]{e.getMessage()});
            }
        }
    }

    @Override
    public String createShardingId(DBConfig dbConfig) {
        // Producing a sharding id runs three statements: ksqlPrefix, jdbcUrl and then shardingId.
        String urlId = createKsqlConnectionURL(dbConfig);
        HashMap<String, Object> extParameter = new HashMap<>();
        extParameter.put("urlId", createUrlId(urlId));
        return execute(STMT_ID_SHARDING_ID, createParameter(dbConfig), extParameter);
    }

    private String createUrlId(String url) {
        int questionMarkIndex = url.indexOf('?');
        String urlId;
        if (questionMarkIndex == -1) {
            urlId = url;
        } else {
            urlId = url.substring(0, questionMarkIndex);
        }
        return urlId;
    }

    @Override
    public String createKsqlConnectionURL(DBConfig dbConfig) {
        // Returns the prefix and jdbcUrl results concatenated. Each call builds its own Parameter.
        // createNativeConnectionURL returns the same jdbcUrl without the prefix.
        return execute(STMT_ID_KSQL_PREFIX, createParameter(dbConfig))
                + execute(STMT_ID_JDBC_URL, createParameter(dbConfig));
    }

    @Override
    public String getNativeDriverClassName() {
        // An empty Parameter is passed because this statement gets no values from any DBConfig.
        return execute(STMT_ID_DRIVER_CLASS_NAME, new Parameter());
    }

    @Override
    public String createNativeConnectionURL(DBConfig dbConfig) {
        return execute(STMT_ID_JDBC_URL, createParameter(dbConfig));
    }

    private Parameter createParameter(DBConfig dbConfig) {
        Parameter parameter = new Parameter();
        parameter.setCluster(dbConfig.isCluster());
        parameter.setReadonly(dbConfig.isReadOnly());
        parameter.setTenantId(dbConfig.getTenantId());
        parameter.setAccountId(dbConfig.getAccountId());
        parameter.setSchema(dbConfig.getSchema());
        parameter.setMode(dbConfig.getMode());
        parameter.setUser(dbConfig.getUser());
        parameter.setPassword(dbConfig.getPassword());
        // A non-cluster config yields exactly one address, built from the config's ip and port.
        if (!dbConfig.isCluster()) {
            parameter.setAddressList(Lists.newArrayList(new Parameter.Address(dbConfig.getIp(), dbConfig.getPort())));
        } else {
            // clusterDbUrl must be comma-separated host:port entries, so "h1:3306,h2:3307" gives
            // two addresses. An entry without ':' throws ArrayIndexOutOfBoundsException, and a
            // non-numeric port throws NumberFormatException. createParameter runs before execute's
            // try, so these are not wrapped in KDException.
            String[] allIpPort = dbConfig.getClusterDbUrl().split(",");
            List<Parameter.Address> addressList = new ArrayList<>(allIpPort.length);
            for (String ipPort : allIpPort) {
                String[] ipAndPort = ipPort.split(":");
                addressList.add(new Parameter.Address(ipAndPort[0], Integer.parseInt(ipAndPort[1])));
            }
            parameter.setAddressList(addressList);
        }

        // The cluster flag chooses which global system-property parameters form the base map, and
        // MapOperator then merges dbConfig.getParams() into it. With no GlobalURLParameter, the
        // base is a new empty HashMap.
        Map<String, String> params = globalURLParameter != null ? globalURLParameter.getKeyValue(dbConfig.isCluster()) : new HashMap<>();
        MapOperator<String, String> mapOperator = MapOperator.of(params)
                .merge(dbConfig.getParams());
        parameter.setProperties(mapOperator.getMap());
        return parameter;
    }

}
