/*
 * Abstract Fragment base that also implements ScrollHelper.ScrollableContainer.
 */
package cn.dorreza.library.views.controls;

import android.support.v4.app.Fragment;

public abstract class ScrollAbleFragment extends Fragment implements ScrollHelper.ScrollableContainer {
}
