// Stand-in for the Nativo SDK (net.nativo.sdk.ntvadtype.NtvBaseInterface), which no registry
// serves here. Only the members the app implements.
package net.nativo.sdk.ntvadtype;

import android.content.Context;
import android.view.View;

public interface NtvBaseInterface {

    int getLayout(Context context);

    void bindViews(View view);

    View getAdContainerView();
}
