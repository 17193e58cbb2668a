package com.selrodor.live;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import com.selrodor.live.fragments.CUELightShowFragment;
import com.selrodor.live.fragments.CUESelfieCamFragment;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.selfiecam.SelfieCam;
import com.selrodor.live.utils.photo.SelfieCamTimings;
import com.selrodor.live.viewmodel.CUEDataViewModel;
import com.selrodor.live.viewmodel.CUEToneViewModel;
import com.selrodor.live.viewmodel.CUEViewModelFactory;

/**
 * The content of CUEActivity: it runs the CUEController with the activity's API key and shows one
 * screen at a time, the light show first.
 */
public class CUEFragment extends Fragment implements CUEPermissionController {
    private static final int REQUEST_PERMISSIONS = 1;

    /**
     * Bound to the activity's lifecycle; kept for as long as this screen lives.
     */
    private CUEController mController;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentActivity activity = requireActivity();
        String apiKey = activity.getIntent().getStringExtra(CUEActivity.EXTRA_CUE_API_KEY);
        mController = new CUEController(activity, this, apiKey);

        // A tone of a selfie cam of the loaded data shows that selfie cam.
        CUEDataViewModel dataViewModel = new ViewModelProvider(activity).get(CUEDataViewModel.class);
        new ViewModelProvider(activity, new CUEViewModelFactory(dataViewModel)).get(CUEToneViewModel.class).getTrigger().observe(this, tone -> {
            CUEData data = dataViewModel.getCueData().getValue();
            if (tone == null || data == null || data.getServices() == null || data.getServices().getSelfieCams() == null) return;
            for (SelfieCam selfieCam : data.getServices().getSelfieCams()) {
                if (SelfieCamTimings.Companion.matches(selfieCam, tone)) {
                    switchFragment(CUESelfieCamFragment.newInstance(tone));
                    return;
                }
            }
        });
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.cue_fragment_main, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.cue_fragment_container, CUELightShowFragment.newInstance())
                    .commit();
        }
    }

    /**
     * Shows the screen in place of the current one. Only a selfie cam goes on the back stack, so
     * that its goBack returns to the screen it covered; the drawer's screens replace each other.
     */
    public void switchFragment(Fragment fragment) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction()
                .replace(R.id.cue_fragment_container, fragment);
        if (fragment instanceof CUESelfieCamFragment) transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void requestPermissions(String[] permissions) {
        requestPermissions(permissions, REQUEST_PERMISSIONS);
    }
}
