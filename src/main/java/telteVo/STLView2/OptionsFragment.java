/*
 * A translucent options panel whose four switches show and change display settings reached through
 * a ViewFragment. Each switch starts from the current setting, and every flip calls the matching
 * toggle and then asks for a redraw, since the surface draws only when asked. setViewFragment must
 * be called before the view is created, because onCreateView reads from the ViewFragment at once.
 */
package telteVo.STLView2;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

public class OptionsFragment extends Fragment {
    /**
     * Must be set through setViewFragment before onCreateView runs; a null here makes the first
     * read throw.
     */
    ViewFragment viewFragment;

    public void setViewFragment(ViewFragment viewFragment) {
        this.viewFragment=viewFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_options, container, false);
        view.setBackgroundColor(getResources().getColor(android.R.color.background_dark));

        // The 0.6 alpha applies to the whole view, controls included, so the model stays visible
        // behind the panel.
        view.setAlpha(0.6f);

        Switch switchShading = view.findViewById(R.id.pref_smooth_shading);
        // The checked state is set before the listener is attached, so this initial value does not
        // trigger a toggle.
        switchShading.setChecked(viewFragment.getSmoothShading());
        switchShading.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // isChecked is not used: the setting is flipped, which keeps switch and view in
                // step only as long as both started in agreement.
                viewFragment.toggleSmoothShading();
                viewFragment.redrawSurfaceView();
            }
        });
        Switch switchOrtho = view.findViewById(R.id.pref_orthographic_projection);
        switchOrtho.setChecked(viewFragment.getOrtho());
        switchOrtho.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                viewFragment.toggleOrtho();
                viewFragment.redrawSurfaceView();
            }
        });
        Switch switchCheckboard = view.findViewById(R.id.pref_checkboard_visible);
        switchCheckboard.setChecked(viewFragment.getCheckboard());
        switchCheckboard.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                viewFragment.toggleCheckboard();
                viewFragment.redrawSurfaceView();
            }
        });
        Switch switchNormalsVisible = view.findViewById(R.id.pref_normals_visible);
        switchNormalsVisible.setChecked(viewFragment.getNormals());
        switchNormalsVisible.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                viewFragment.toggleNormals();
                viewFragment.redrawSurfaceView();
            }
        });
        return view;
    }
}
