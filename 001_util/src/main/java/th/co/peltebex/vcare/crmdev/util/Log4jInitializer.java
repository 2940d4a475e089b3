package th.co.peltebex.vcare.crmdev.util;

import java.net.URL;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.helpers.Loader;
import org.apache.log4j.xml.DOMConfigurator;

/**
 * The Log4jInitializer class is a common class.
 * Provide load Properties configuration or XML configuration for configuring Log4j.
 *
 * @see org.apache.log4j.Logger
 * @see org.apache.log4j.PropertyConfigurator
 * @see org.apache.log4j.xml.DOMConfigurator
 *
 */
public class Log4jInitializer {

    /**
     * Load Log4j Properties configuration.
     *
     * @param fileName Configuration file.
     */
    public static void loadPropertiesConfig(String fileName) {
        if (fileName == null || "".equals(fileName)) {
            fileName = "log4j.properties";
        }

        boolean isConfiguredLog4j = Logger.getRootLogger().getAllAppenders().hasMoreElements();
        if (!isConfiguredLog4j) {
            URL url = Loader.getResource(fileName);
            if (url != null)
                PropertyConfigurator.configure(url);
        }
    }

    /**
     *  Load Log4j XML configuration.
     *
     * @param fileName Configuration file.
     */
    public static void loadXMLConfig(String fileName) {
        if (fileName == null || "".equals(fileName)) {
            fileName = "log4j.xml";
        }

        boolean isConfiguredLog4j = Logger.getRootLogger().getAllAppenders().hasMoreElements();
        if (!isConfiguredLog4j) {
            URL url = Loader.getResource(fileName);
            if (url != null)
                DOMConfigurator.configure(url);
        }
    }
}
