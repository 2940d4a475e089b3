package th.co.peltebex.vcare.crmdev.util;

import java.util.UUID;

/**
 * The UUIDManager class is a common class.
 *
 *
 */
public class UUIDManager {

    /**
     * Get new UUID from the java util library.
     *
     * @return A new java UUID type.
     * @see java.util.UUID
     */
    public static UUID getUUID(){
        return UUID.randomUUID();
    }

    /**
     * Get prefix transaction ID.
     * @return Return prefix transaction ID.
     */
    public static String getTransactionID(){
        return "[TransID_"+UUID.randomUUID().toString()+"] ";
    }
}
