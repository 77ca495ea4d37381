// Stand-in for the activity that Unity's Android export generates; Unity, the host, is not rebuilt here.
package com.alterix.bowlingking;

public class UnityPlayerActivity extends android.app.Activity {
}
