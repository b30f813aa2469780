/*
 * A single, eagerly built DatabaseAdaptationFactoryImpl is shared by every caller, for instance by
 * DBConfig when it picks its URL creator.
 */
package kd.bos.db.adaptation;

/**
 * Hands out the one database adaptation factory.
 */
public class DatabaseAdaptationFactorys {

    private static final DatabaseAdaptationFactory factory = new DatabaseAdaptationFactoryImpl();

    public static DatabaseAdaptationFactory getFactory() {
        return factory;
    }
}
