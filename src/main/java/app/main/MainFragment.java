package app.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.host.AppHost;
import backend.StoreApp;
import window.MainWindow;
import yo.lib.mp.model.landscape.LandscapeInfoCollection;

/** The main screen's content: it asks AppHost for the model and shows the app's state once it is loaded. */
public class MainFragment extends Fragment {
    public static boolean debugEnabled = false;

    private TextView stateView;
    private MainWindow win;

    public MainWindow getWin() {
        return win;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        win = new MainWindow(this);
        stateView = new TextView(requireContext());
        stateView.setText("Loading");
        return stateView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        AppHost.getInstance().loadModel(this::showState);
    }

    private void showState() {
        String homeId = AppHost.getInstance().getModel().getLocationManager().getSelectedId();
        stateView.setText("Model loaded\nLocation: " + homeId + "\nLandscapes: " + LandscapeInfoCollection.getIds().size());
        win.onModelLoaded();
    }

    // Startup guides: the rate dialog, the store page and the screen's orientation control they use.
    private FiveStarDialogController fiveStarDialogController;
    private OrientationController orientationController;

    public FiveStarDialogController getFiveStarDialogController() {
        if (fiveStarDialogController == null) fiveStarDialogController = new FiveStarDialogController(this);
        return fiveStarDialogController;
    }

    /** Opens the app's page in the store. */
    public void openRateInStore() {
        StoreApp.openPage(requireActivity(), requireContext().getPackageName());
    }

    public OrientationController getOrientationController() {
        if (orientationController == null) orientationController = new OrientationController(requireActivity());
        return orientationController;
    }
}
