package app.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;

import ads.InterstitialOwner;
import app.host.AppHost;
import app.power.ActivityRegistry;
import backend.StoreApp;
import window.MainWindow;
import yo.app.R;
import yo.lib.mp.model.YoModel;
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
        View view = inflater.inflate(R.layout.main_fragment, container, false);
        stateView = view.findViewById(R.id.state_text);
        stateView.setText("Loading");
        return view;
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

    // The rate dialog, the store page and the screen's orientation control that the startup guides use.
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

    // The landscape organizer: the controller, the control that opens it, Back, and what the controller asks of the screen.
    private final LandscapeOrganizerController organizerController = new LandscapeOrganizerController(this);
    private final OnBackPressedCallback backCallback = new OnBackPressedCallback(false) {
        @Override
        public void handleOnBackPressed() {
            organizerController.handleBackPressed();
        }
    };
    private boolean appReady;
    private int resumeDepth;

    public LandscapeOrganizerController getOrganizerController() {
        return organizerController;
    }

    /** The view is in place: its control opens the organizer, Back reaches it, and an organizer restored with the view is parked. */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) setResumeDepth(savedInstanceState.getInt("resumeDepth"));
        requireView().findViewById(R.id.landscape_button).setOnClickListener(v -> organizerController.openLandscapeOrganizer(null, null));
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), backCallback);
        organizerController.restoreVisibleOrganizer();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("resumeDepth", resumeDepth);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppHost.getInstance().loadModel(this::onAppReady);
    }

    @Override
    public void onPause() {
        appReady = false;
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        organizerController.onDestroyView();
        super.onDestroyView();
    }

    /** The model is loaded and the screen resumed: the window shows the location's landscape, and a parked result or organizer goes on. */
    private void onAppReady() {
        appReady = isResumed();
        if (!appReady) return;
        if (win.getModelAccess().landscapeState().current().getLandscape() == null) win.getModelAccess().loader().loadSelected();
        organizerController.openOrganizerFromDebug();
        organizerController.restoreIfPending();
    }

    public boolean isAppReady() {
        return appReady;
    }

    /** Screens open over the main window; Back goes to them while there are any. */
    public void incrementResumeDepth() {
        setResumeDepth(resumeDepth + 1);
    }

    public void decrementResumeDepth() {
        setResumeDepth(resumeDepth - 1);
    }

    private void setResumeDepth(int depth) {
        resumeDepth = depth;
        backCallback.setEnabled(depth > 0);
    }

    /** Opens the app activity registered under an id (1: the main activity, ActivityRegistry). */
    public void openActivityById(int id) {
        if (id == 1) startActivity(new Intent(requireContext(), ActivityRegistry.getMainActivity()));
    }

    /** Shows the interstitial ad, in an edition with ads. */
    public void showInterstitial() {
        InterstitialOwner owner = YoModel.ad.interstitialOwner;
        if (owner != null) owner.show(requireActivity());
    }
}
