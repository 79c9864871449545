/*
 * Ties scan progress to recording, with each index change posted to the UI handler. Index 0 starts
 * recording at startIndex. Index count - 1 stops recording and shows the move-fast end dialog.
 */
package com.torrodor.integration;

import com.torrodor.gimbal.ScanController;

final class MainScanProgressListener
    implements ScanController.ProgressListener
{
    final Main main;
    final int startIndex;
    final int count;

    MainScanProgressListener(Main main, int startIndex, int count)
    {
        this.main = main;
        this.startIndex = startIndex;
        this.count = count;
    }

    @Override
    public final void onIndexChanged(final int index)
    {
        main.uiHandler.post(new Runnable() {

            @Override
            public final void run()
            {
                // Any other index does nothing. With a count of 1, index 0 only starts recording,
                // because the first check wins and the stop branch is never reached.
                if (index == 0)
                    main.startRecording(startIndex);
                else
                if (index == count - 1)
                {
                    main.stopRecording(0, true);
                    main.showMoveFastEndDialog();
                    return;
                }
            }

        });
    }
}
