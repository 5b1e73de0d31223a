package nl.solnonia.mijnassistent.definitions;

/**
 * Constants of the app: the web service's app id and body templates, the gender values, the keys of the config's
 * extra menu options and the intent extra keys.
 */
public class SolnoNiaDefine {

	/**
	 * App id sent as xauth_xaid with every signed request; the same as the config engine's appID.
	 */
	public static final String XAID = "mijnassistent-android";

	/**
	 * Body of a registration: e-mail, postcode, device name, and the push token part (empty or
	 * {@code , devicePNToken:"<token>"}).
	 */
	public static final String kRegisterPostDataStruture = "{Email:\"%@\",PostalCode:\"%@\",DeviceName:\"%@\"%@}";
	/**
	 * Body of the push details: session id, push token.
	 */
	public static final String kPushPostDataStructure = "{sessionid:\"%s\",devicePNToken:\"%s\"}";

	/**
	 * Gender values sent to and received from the web service.
	 */
	public static final String kSolnoNiaGenderMan = "M";
	public static final String kSolnoNiaGenderWoman = "V";
	/**
	 * Titles the appointment page takes.
	 */
	public static final String kSolnoNiaAppointmentGenderMan = "Dhr";
	public static final String kSolnoNiaAppointmentGenderWoman = "Mevr";

	/**
	 * Keys of the extra menu options in the config's appSpecifics, and of each option.
	 */
	public static final String kSolnoNiaPhoneExtraOptions = "phoneExtraOptions";
	public static final String kSolnoNiaTabletExtraOptions = "tabletExtraOptions";
	public static final String kSolnoNiaMenuExtraOptionTitle = "title";
	public static final String kSolnoNiaMenuExtraOptionUrl = "url";

	/**
	 * Intent extra holding the shop shown by the shop detail screen.
	 */
	public static final String kIntentExtraPraShop = "praShop";
}
