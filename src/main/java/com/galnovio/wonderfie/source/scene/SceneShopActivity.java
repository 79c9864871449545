/*
 * Hosts the online template grid for scenes, setting it up with Scene.op and template type 1
 * before placing it in the container.
 */
package com.galnovio.wonderfie.source.scene;

import android.os.Bundle;

import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfiesource.R;

public class SceneShopActivity extends BaseActivity {

    @Override
    protected final int getLayoutId() {
        return R.layout.activity_scene_shop;
    }

    @Override
    protected final String getTitleText() {
        return getString(R.string.wf_source_scene);
    }

    @Override
    protected final String getPageName() {
        return getString(R.string.ga_template_scene);
    }

    @Override
    protected final void initViews(Bundle savedInstanceState) {
        // On recreation the fragment manager restores the existing fragment, so adding another one
        // here would create a duplicate.
        if (savedInstanceState != null) {
            return;
        }

        OnlineTemplateFragment fragment = new OnlineTemplateFragment();

        // These calls must come before the commit, because the fragment reads both values when it
        // starts loading.
        fragment.setOperation(Scene.op);
        fragment.resetTemplateType();

        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

}
