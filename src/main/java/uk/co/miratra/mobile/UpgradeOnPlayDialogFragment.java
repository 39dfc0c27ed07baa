package uk.co.miratra.mobile;

/**
 * The upgrade offer shown when a channel outside the package is chosen.
 */
public class UpgradeOnPlayDialogFragment extends UpgradeDialogFragment {

	public UpgradeOnPlayDialogFragment() {
		sMessage = "This channel is not in your package. Upgrade to watch it.";
	}
}
