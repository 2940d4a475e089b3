/*
 * Holds shared string constants: dotted names of resource bundles under the util resource package,
 * and regular expressions for internet service identifiers. Fields declared in an interface are
 * implicitly public, static and final, so callers read them as Constants.NAME or through a nested
 * interface.
 */
package th.co.peltebex.vcare.crmdev.util.model;

public interface Constants {
	
	/**
	 * Each value is a dotted class-path style name, not a file path.
	 */
	public static final String ENVIRONMENT_BUNDLE = "th.co.peltebex.vcare.crmdev.util.resource.EnvironmentBundle";
	public static final String DATABASE_BUNDLE = "th.co.peltebex.vcare.crmdev.util.resource.DatabaseBundle";
	public static final String CONFIGURE_BUNDLE = "th.co.peltebex.vcare.crmdev.util.resource.ConfigurationBundle";
	public static final String MESSAGE_BUNDLE = "th.co.peltebex.vcare.crmdev.util.resource.MessageBundle";
	public static final String SYSTEM_CODE_BUNDLE = "th.co.peltebex.vcare.crmdev.util.resource.SystemCodeBundle";
	public static final String MODULE_CODE_BUNDLE = "th.co.peltebex.vcare.crmdev.util.resource.ModuleCodeBundle";
	public static final String ERROR_CODE_BUNDLE = "th.co.peltebex.vcare.crmdev.util.resource.ErrorCodeBundle";
	
	/**
	 * Each entry is a regular expression; for example TRUE_INTERNET_SERVICE fits "00000", seven
	 * digits and "I", 13 characters in all such as "000001234567I", and TDE_INTERNET_SERVICE fits
	 * "0010", seven digits and "0", such as "001012345670".
	 */
	public interface InternetPattern {
		public static final String TRUE_INTERNET_SERVICE = "00000\\d{7}I";
		public static final String TDE_INTERNET_SERVICE = "0010\\d{7}0";
		public static final String TRUE_INTERNET_NON_FACILITY = "NF\\d{7}I";
		public static final String TDE_INTERNET_NON_FACILITY = "0010NF\\d{7}0";
		public static final String TRUE_INTERNET_NON_POTS = "88\\d{7}I";
		public static final String TDE_INTERNET_NON_POTS = "001088\\d{7}0";
	}
	
}
