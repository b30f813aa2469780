/*
 * Loads a data source description for a database type from the classpath resource
 * /jdbc_url_generator/<type>.xml and caches it under the type string. Loading first validates the
 * file against /jdbc_url_generator/schema.xsd. It then parses the file with dom4j and walks the
 * document with a DescriptionGenerator to build the Description. The public lookups only derive
 * the type string and delegate to the protected method.
 */
package kd.bos.db.datasource.urlcreator.expression;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import kd.bos.db.DBType;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * 数据源描述工厂, 负责解析配置文件, 每种数据库的配置文件解析成一个description, 并缓存结果
 * */
public class DescriptionFactory {
    /**
     * Keyed by the lowercased type string; a cached entry is returned without reopening or
     * revalidating the file.
     */
    private final ConcurrentHashMap<String, Description> containers = new ConcurrentHashMap<>();

    /**
     * Any exception from validation, reading or visiting is rethrown as a RuntimeException
     * carrying the type and the cause's message, and nothing is cached on failure.
     */
    protected Description getDescription(String type) throws RuntimeException {
        if (containers.containsKey(type)) {
            return containers.get(type);
        }
        try {
            String filePath = "/jdbc_url_generator/" + type + ".xml";
            // Validation opens its own stream before parsing, so the resource is opened twice; a
            // file that breaks the schema never reaches the generator.
            validateXML(filePath);
            Document document;
            try (InputStream inputStream = DescriptionFactory.class.getResourceAsStream(filePath)) {
                SAXReader reader = new SAXReader();
                document = reader.read(inputStream);
            }
            DescriptionGenerator generator = new DescriptionGenerator();
            document.accept(generator);
            Description description = generator.getDescription();
            containers.put(type, description);
            return description;
        }
        catch (Exception exception) {
            throw new RuntimeException("Can not read the datasource description file. The db type is: " + type + ", the error message is:" + exception.getMessage(), exception);
        }
    }

    public Description getDescription(DBType dbType) {
        // Enum names are lowercased with a fixed locale, so a constant named ABC_D reads
        // /jdbc_url_generator/abc_d.xml.
        String typeName = dbType.name().toLowerCase(Locale.ENGLISH);
        return getDescription(typeName);
    }

    public Description getDescriptionByFileName(String fileName) {
        // The name is given without the .xml suffix, which is appended later, so Foo reads
        // /jdbc_url_generator/foo.xml. Lowercasing here uses the default locale.
        return getDescription(fileName.toLowerCase());
    }

    /**
     * Problems are collected by the handler instead of failing at the first one. Afterwards the
     * first recorded error is thrown, or else the first fatal error; warnings are gathered but
     * never cause a failure.
     */
    private void validateXML(String filePath) throws Exception {
        SchemaFactory schemaFactory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
        CustomErrorHandler errorHandler = new CustomErrorHandler();
        try (InputStream xsd = DescriptionFactory.class.getResourceAsStream("/jdbc_url_generator/schema.xsd");
             InputStream xml = DescriptionFactory.class.getResourceAsStream(filePath)) {
            Schema schema = schemaFactory.newSchema(new StreamSource(xsd));
            Validator validator = schema.newValidator();
            validator.setErrorHandler(errorHandler);
            Source xmlSource = new StreamSource(xml);
            validator.validate(xmlSource);
        }
        if (!errorHandler.getErrors().isEmpty()) {
            throw errorHandler.getErrors().get(0);
        }
        if (!errorHandler.getFatalErrors().isEmpty()) {
            throw errorHandler.getFatalErrors().get(0);
        }
    }

    /**
     * Records each reported problem by severity instead of throwing, so validation runs past the
     * first problem and the caller decides what to throw.
     */
    private static class CustomErrorHandler implements ErrorHandler {
        private final List<SAXParseException> warnings = new ArrayList<>();
        private final List<SAXParseException> errors = new ArrayList<>();
        private final List<SAXParseException> fatalErrors = new ArrayList<>();

        @Override
        public void warning(SAXParseException exception) throws SAXException {
            warnings.add(exception);
        }

        @Override
        public void error(SAXParseException exception) throws SAXException {
            errors.add(exception);
        }

        @Override
        public void fatalError(SAXParseException exception) throws SAXException {
            fatalErrors.add(exception);
        }

        public List<SAXParseException> getWarnings() {
            return warnings;
        }

        public List<SAXParseException> getErrors() {
            return errors;
        }

        public List<SAXParseException> getFatalErrors() {
            return fatalErrors;
        }
    }
}
