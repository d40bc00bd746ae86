/*
 * Thread that moves a file-transfer screen's gauge once per second while the owner reports it is
 * playing. On the first pass it picks how to scale seconds to gauge units, keeping a factor of ten
 * so integer division keeps tenths. Each tick counts a second and sets the gauge to the scaled
 * time, or resets the gauge when the count equals the voice length.
 */
package unnamed;

public class ProgressTimer extends Thread
{
    private final FileTransferScreen owner;
    private int stepDivisor;
    private boolean initialized;
    private boolean exceedsMax;
    private int stepFactor;
    private int elapsed;

    public ProgressTimer(FileTransferScreen screen)
    {
        owner = screen;
        initialized = false;
        exceedsMax = false;
        stepDivisor = 0;
        stepFactor = 0;
        elapsed = 0;
    }

    public void run()
    {
        while(FileTransferScreen.isPlaying(owner))
        {
            // Length within the gauge maximum: stepFactor = max * 10 / length, e.g. max 100 and
            // length 40 give 25, so at 8 s the value is 8 * 25 / 10 = 20. Longer: stepDivisor =
            // length * 10 / max, e.g. length 300 gives 30, so at 60 s the value is 60 * 10 / 30 =
            // 20.
            if(!initialized)
            {
                if(FileTransferScreen.getVoiceLength(owner) > FileTransferScreen.getDialog(owner).getGauge().getMaxValue())
                {
                    exceedsMax = true;
                }

                if(!exceedsMax)
                {
                    stepFactor = FileTransferScreen.getDialog(owner).getGauge().getMaxValue() * 10 / FileTransferScreen.getVoiceLength(owner);
                }
                else
                {
                    stepDivisor = FileTransferScreen.getVoiceLength(owner) * 10 / FileTransferScreen.getDialog(owner).getGauge().getMaxValue();
                }

                initialized = true;
            }

            try
            {
                // An interrupted sleep is ignored and still counts as a full second.
                Thread.sleep(1000L);
            }
            catch(InterruptedException inter)
            {
                ;
            }

            ++elapsed;
            if(FileTransferScreen.getDialog(owner).getGauge() != null)
            {
                if(elapsed != FileTransferScreen.getVoiceLength(owner))
                {
                    if(!exceedsMax)
                    {
                        int progress = elapsed * stepFactor / 10;
                        FileTransferScreen.getDialog(owner).getGauge().setValue(progress);
                    }
                    else
                    {
                        int progress = elapsed * 10 / stepDivisor;
                        FileTransferScreen.getDialog(owner).getGauge().setValue(progress);
                    }
                }
                else
                {
                    FileTransferScreen.getDialog(owner).getGauge().reset();
                }
            }

        }

    }
}
