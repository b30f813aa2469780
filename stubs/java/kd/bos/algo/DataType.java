// Stand-in for the platform's data set column types: the types this library maps Java classes to.
package kd.bos.algo;

public enum DataType {
    AnyType, BigDecimalType, BooleanType, DoubleType, IntegerType, LongType, StringType, TimestampType
}
