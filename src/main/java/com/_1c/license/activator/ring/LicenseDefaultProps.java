/*
 * Holds parameter-name constants and a localizable message interface shared by the license
 * commands in this package. The five constants are computed once, at class initialization, by
 * ListLicenseCommand$ListLicenseCommand.q from an empty string. getMessages hands out the single
 * IMessagesList instance that LocalizableFactory builds from the interface. Each interface method
 * carries its fallback text in a DefaultString annotation, and methods with parameters match the
 * numbered placeholders {0} and {1} in that text, in argument order.
 */
package com._1c.license.activator.ring;

import com._1c.g5.i18n.DefaultString;
import com._1c.g5.i18n.Localizable;
import com._1c.g5.i18n.LocalizableFactory;

/**
 * The class is package-private and abstract with a private constructor, so it serves only as a
 * static holder for constants and messages.
 */
abstract class LicenseDefaultProps {
    /**
     * All five constants come from the same call with the same empty argument, so their values
     * depend entirely on q. Check users of a constant before renaming or reusing it.
     */
    public static final String PIN_PARAM = ListLicenseCommand$ListLicenseCommand.q("");
    public static final String LICENSE_PARAM = ListLicenseCommand$ListLicenseCommand.q("");
    public static final String REQUEST_PARAM = ListLicenseCommand$ListLicenseCommand.q("");
    public static final String LICENSE_NAME_PARAM = ListLicenseCommand$ListLicenseCommand.q("");
    public static final String SIGN_PUBLIC_KEY = ListLicenseCommand$ListLicenseCommand.q("");

    /**
     * The method returns the one interface-level field, so every caller shares a single message
     * instance instead of getting a new one per call.
     */
    public static IMessagesList getMessages() {
        return IMessagesList.Messages;
    }

    @Localizable
    interface IMessagesList {

        /**
         * Interface fields are implicitly public static final, so this instance is created exactly
         * once, when IMessagesList is first initialized.
         */
        IMessagesList Messages = LocalizableFactory.create( IMessagesList.class);

        @DefaultString("License response file downloaded.")
        String response_ok();

        @DefaultString("Gets a license response file from the Licensing Center using a license request file.")
        String description_acquire();

        @DefaultString("License acquired.")
        String license_received();

        @DefaultString("License added to the storage.")
        String license_added();

        @DefaultString("Gets a license from the Licensing Center.")
        String description_activate();

        /**
         * The _short methods give compact labels for the license owner's details. The unsuffixed
         * methods from firstname onward give fuller descriptions of the same fields.
         */
        @DefaultString("First name")
        String firstname_short();

        @DefaultString("Middle name")
        String middlename_short();

        @DefaultString("Last name")
        String lastname_short();

        @DefaultString("Email")
        String email_short();

        @DefaultString("Company")
        String enterprise_short();

        @DefaultString("Country")
        String country_short();

        @DefaultString("ZIP code")
        String zipCode_short();

        @DefaultString("Region/area")
        String state_short();

        @DefaultString("District")
        String area_short();

        @DefaultString("Town")
        String town_short();

        @DefaultString("Street")
        String street_short();

        @DefaultString("House")
        String house_short();

        @DefaultString("Building")
        String building_short();

        @DefaultString("Apartment/office")
        String apartment_short();

        /**
         * These longer texts pair one-to-one with the _short labels above. Keep both in step when
         * adding an owner field.
         */
        @DefaultString("First name of the license owner.")
        String firstname();

        @DefaultString("Middle name of the license owner.")
        String middlename();

        @DefaultString("Last name of the license owner.")
        String lastname();

        @DefaultString("Email.")
        String email();

        @DefaultString("Company.")
        String enterprise();

        @DefaultString("Country.")
        String country();

        @DefaultString("ZIP code.")
        String zipCode();

        /**
         * state and area describe two different levels of address. Their default wording overlaps
         * on county and province, so the labels above are what tell them apart.
         */
        @DefaultString("Region, republic, territory, state, area, province, prefecture, or county.")
        String state();

        @DefaultString("District, region, county, or province.")
        String area();

        @DefaultString("Town")
        String town();

        @DefaultString("Street, lane, avenue, road, boulevard, square, or line.")
        String street();

        @DefaultString("House, building, block, or property.")
        String house();

        @DefaultString("Building or section.")
        String building();

        @DefaultString("Apartment, office, room, suite.")
        String apartment();

        /**
         * serial_short and serial follow the same label and description pairing as the owner
         * fields.
         */
        @DefaultString("Distribution kit registration number")
        String serial_short();

        @DefaultString("Distribution kit registration number.")
        String serial();

        @DefaultString("Old PIN code. It is required for license recovery.")
        String previousPin();

        @DefaultString("Generates a license based on a license request file and license response file.")
        String description_generate();

        @DefaultString("Gets a license file.")
        String description_get();

        @DefaultString("Adds a license file to the storage.")
        String description_put();

        @DefaultString("Full path to license request file.")
        String file_request();

        @DefaultString("Full path to license response file.")
        String file_response();

        @DefaultString("Full path to license file.")
        String file_license();

        @DefaultString("Gets product details and license details.")
        String description_info();

        @DefaultString("Owner details:")
        String customer_info();

        @DefaultString("Product details:")
        String box_info();

        @DefaultString("Description")
        String descr();

        @DefaultString("License generation date")
        String release_date();

        @DefaultString("Product code")
        String code();

        @DefaultString("License management utility.")
        String description_module();

        @DefaultString("Displays the list of stored licenses.")
        String description_list();

        @DefaultString("License request file generated.")
        String prepare_ok();

        @DefaultString("Prepares a license request file for sending to the Licensing Center.")
        String description_prepare();

        /**
         * license_removed and license_not_removed both place the license name at {0}, inside
         * quotes.
         */
        @DefaultString("License \"{0}\" removed from the storage.")
        String license_removed(String name);

        @DefaultString("License \"{0}\" is not removed from the storage.")
        String license_not_removed(String name);

        @DefaultString("Removes a license from the storage.")
        String description_remove();

        @DefaultString("Name of the license.")
        String license_name();

        @DefaultString("Remove all the licenses for the specified name.")
        String remove_all();

        @DefaultString("Failed to get the data")
        String get_data_error();

        @DefaultString("License not found.")
        String license_not_found();

        /**
         * license_correct places a product code at {0}. license_unknow_correct gives the same
         * message without a code.
         */
        @DefaultString("License check passed for the following license: \"{0}\".")
        String license_correct(String productCode);

        @DefaultString("License check passed for the following license.")
        String license_unknow_correct();

        @DefaultString("The input data is not a license.")
        String license_incorrect();

        /**
         * added and removed place a hardware key at {0}. For a key "k1", added gives "Hardware
         * added: k1".
         */
        @DefaultString("Hardware added: {0}")
        String added(String key);

        @DefaultString("Hardware removed: {0}")
        String removed(String key);

        @DefaultString("The license is not specified.")
        String license_not_set();

        @DefaultString("Performs a license check.")
        String description_validate();

        @DefaultString("License storage directory.")
        String path();

        @DefaultString("License digital signature error.")
        String digest_error();

        @DefaultString("License activation error.")
        String activate_exception();

        @DefaultString("Cannot get license response file from the Licensing Center.")
        String acquire_exception();

        @DefaultString("generate exception")
        String generate_exception();

        @DefaultString("Cannot generate license file.")
        String get_exception();

        @DefaultString("Cannot get license details.")
        String info_exception();

        @DefaultString("Cannot get the list of stored licenses.")
        String list_exception();

        @DefaultString("Cannot generate license request file.")
        String prepare_exception();

        @DefaultString("Cannot add license file to the  storage.")
        String put_exception();

        @DefaultString("Cannot remove license file from the storage.")
        String remove_exception();

        @DefaultString("License check failed.")
        String validate_exception();

        /**
         * The argument is placed at {0}, ahead of the fixed sentence. For example, passing "Full
         * path to license file." yields "Full path to license file. If not specified, the system
         * will wait for license content."
         */
        @DefaultString("{0} If not specified, the system will wait for license content.")
        String maybe_system_in_license(String nameLicense);

        /**
         * Same pattern as maybe_system_in_license: the argument text comes first, followed by the
         * sentence about waiting for request file content.
         */
        @DefaultString("{0} If not specified, the system will wait for request file content.")
        String maybe_system_in_request_file(String nameRequestFile);

        /**
         * Unlike the two methods above, this one takes no argument and its whole text is fixed.
         */
        @DefaultString("PIN code. If not specified, the system will wait for PIN code.")
        String maybe_system_in_pin();

        @DefaultString("Enter PIN code: ")
        String in_wait_pin();

        @DefaultString("Waiting for user input: ")
        String waiting_system_in();

        /**
         * The first argument leads the message at {0}, and the second fills {1}, the quoted option
         * name. For example, passing "PIN." and "pin" gives "PIN. If the "pin" option is not set,
         * the command will wait for user input."
         */
        @DefaultString("{0} If the \"{1}\" option is not set, the command will wait for user input.")
        String use_system_in(String in, String name);

        /**
         * The default text says hardware data is not checked unless asked for, so any option built
         * on this description should default to off.
         */
        @DefaultString("Indicates whether hardware data received from the system should be checked. By default data is not checked.")
        String validate();
    }

    /**
     * Private, so together with abstract it stops both instantiation and subclassing from outside
     * this class's own body.
     */
    private LicenseDefaultProps() {
    }
}
