/*
 * Maps a Java class to an algo DataType for reading dataset fields. A static block runs
 * AlgoSystemInit and then fills a class-to-type table. getDataType checks that table, then the
 * Blob and Clob interfaces, then climbs the superclass chain, and falls back to StringType.
 */
package kd.bos.db;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.util.AlgoSystemInit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.annotation.ScriptDeprecated;

@ScriptDeprecated
public class DataSetDataType {
	private static Map<Class<?>, DataType> baseDataTypeMap;
	private static final Log log = LogFactory.getLog("DB");

	static {
		// Runs once, when the class loads, before any DataType constant is read here.
		AlgoSystemInit.init();
		baseDataTypeMap = new HashMap<>();
		try
		{
			baseDataTypeMap.put(int.class, DataType.IntegerType);
			baseDataTypeMap.put(Integer.class, DataType.IntegerType);
			baseDataTypeMap.put(Clob.class, DataType.StringType);
			baseDataTypeMap.put(Blob.class, DataType.AnyType);
			baseDataTypeMap.put(long.class, DataType.LongType);
			baseDataTypeMap.put(Long.class, DataType.LongType);
			baseDataTypeMap.put(byte[].class, DataType.AnyType);
			baseDataTypeMap.put(boolean.class, DataType.BooleanType);
			baseDataTypeMap.put(Boolean.class, DataType.BooleanType);
			baseDataTypeMap.put(String.class, DataType.StringType);
			baseDataTypeMap.put(double.class, DataType.DoubleType);
			baseDataTypeMap.put(Double.class, DataType.DoubleType);

			baseDataTypeMap.put(BigDecimal.class, DataType.BigDecimalType);
			baseDataTypeMap.put(BigInteger.class, DataType.BigDecimalType);
			// The Number entry catches Number subclasses that have no entry of their own. Float
			// and Short, for example, reach it through the superclass step and become
			// BigDecimalType.
			baseDataTypeMap.put(Number.class, DataType.BigDecimalType);
			baseDataTypeMap.put(Date.class, DataType.TimestampType);
			baseDataTypeMap.put(java.sql.Date.class, DataType.TimestampType);
			baseDataTypeMap.put(Timestamp.class, DataType.TimestampType);
		}catch (Exception ex){
			throw ex;
		}
	}


	/**
	 * dataEntity.field[i].getClass，只支持基本类型，不支持结构类型
	 */
	public static DataType getDataType(Class<?> cls){
		// cls must be non-null, or the isAssignableFrom call throws. The interface checks are
		// needed because a driver's Blob or Clob class finds no interface on its superclass chain.
		// Primitives with no entry, such as float.class, and arrays other than byte[] fall through
		// to StringType, since their superclass chain yields no entry.
		do{
			DataType dt = baseDataTypeMap.get(cls);
			if (dt != null){
				return dt;
			}
			if (Blob.class.isAssignableFrom(cls)){
				return DataType.AnyType;
			}
			if (Clob.class.isAssignableFrom(cls)) {
				return DataType.StringType;
			}
			cls = cls.getSuperclass();
		}while(cls != null);
		return DataType.StringType;
	}

}
