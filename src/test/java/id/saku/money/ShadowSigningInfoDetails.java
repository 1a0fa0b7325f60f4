package id.saku.money;

import android.content.pm.SigningInfo;
import org.robolectric.annotation.Implements;

/** Lets SigningInfo answer from the signing details Android parsed from an archive, as on a phone. */
@Implements(SigningInfo.class)
public class ShadowSigningInfoDetails {
}
