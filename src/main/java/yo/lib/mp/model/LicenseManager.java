package yo.lib.mp.model;

/** The user's licence. Free until a purchase is known; billing reports purchases with the app-start issue. */
public class LicenseManager {
    public boolean isFree() {
        return true;
    }
}
