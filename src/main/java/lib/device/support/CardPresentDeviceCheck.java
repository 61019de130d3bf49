package lib.device.support;

/**
 * Tells whether a scanner reports "card present" (a tag entering the field, message 172), which
 * the sound-on-scan-present option needs: the idChamp NF4 family and the idChamp RS4 family
 * (e.g. "idChamp RS4-5127", BLE names starting "NF4"/"RS4").
 */
public class CardPresentDeviceCheck {

    private static final String[] CARD_PRESENT_FAMILIES = {"NF4", "RS4"};

    public static boolean isCardPresentDevice(String deviceName) {
        if (deviceName == null)
            return false;
        String name = deviceName.toUpperCase();
        for (String family : CARD_PRESENT_FAMILIES) {
            if (name.contains(family))
                return true;
        }
        return false;
    }
}
