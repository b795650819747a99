/*
 * Recolours and draws a themed 240 by 320 background once per frame, with all state held in static
 * fields shared between calls. Each call first consumes a pending command code. Codes 5 and -5, 6,
 * 8 and 9, and 10 load four tint colours for the current theme when bonus mode is on, and restart
 * one of three fades, A, B or C. Each active fade then advances its step by frameDelta and samples
 * a curve table into a blend weight. In bonus mode those weights mix each theme's base colours
 * toward the A, B and C tints before the drawing helpers are called; otherwise modeIndex picks a
 * fixed drawRegion id or an animated ring pattern. The command flag is cleared at the end, so a
 * command's setup runs only on the frame it is raised.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Runs as a GameCanvas and Runnable, but the rendering state below is static, so every instance
 * shares the same fades, tints and Graphics.
 */
public final class GameScreen extends GameCanvas implements Runnable {

    private static int[] buffer;
    private static byte[] iendChunk = "IEND".getBytes();
    /**
     * Time advance per frame, added to scrollOffset and to each active fade step, so the speed of
     * every animation here scales with it.
     */
    private static int frameDelta;
    private static int counter;
    /**
     * Target of the ring drawing in the non-bonus mode 4 branch, and must be set before
     * renderFrame reaches that branch.
     */
    private static Graphics graphics;
    private static int offset;
    private static int phase;
    /**
     * Chooses the whole rendering path: when true, the theme palettes and tint blending are used;
     * when false, only modeIndex decides what is drawn and the tint fields are neither written nor
     * read.
     */
    private static boolean hasBonus;
    /**
     * Read only when hasBonus is true. Values 0 to 5 each have a tint set and a drawing layout;
     * any other value leaves the tints unchanged and the bonus path draws nothing.
     */
    private static int themeIndex;
    /**
     * Read only when hasBonus is false. Values 1 to 4 select a drawing; any other value draws
     * nothing.
     */
    private static int modeIndex;
    /**
     * When it equals 2, each fade samples its table on the frame it is advanced and is then
     * switched off, so that weight stays fixed at that single sample.
     */
    private static int layoutMode;
    /**
     * Curve tables passed to sampleTable: A sizes the rings in mode 4, B drives fade C, C drives
     * fade A for code 5 and fade B for code 6, and D drives fade A for code -5.
     */
    private static int[] fadeTableA;
    private static int[] fadeTableB;
    private static int[] fadeTableC;
    private static int[] fadeTableD;
    /**
     * Accumulates frameDelta on every call; only the mode 4 ring branch wraps it back into 0 to
     * 899.
     */
    private static int scrollOffset;
    /**
     * Set when commandCode holds a new command to apply; renderFrame reads it once and always
     * clears it at the end.
     */
    private static boolean pendingCommand;
    /**
     * Elapsed time of fade C, reset to 0 when a command restarts it and used as the lookup
     * position in fadeTableB.
     */
    private static int fadeCStep;
    private static boolean fadeCActive;
    /**
     * Selects both which tint set a command loads and which table each fade samples on later
     * frames, so changing it mid-fade changes how the running fades are driven.
     */
    private static int commandCode;
    /**
     * Fade C target colours per slot, packed as 0xRRGGBB; slot 0 feeds the top colour, slot 2 the
     * next, slot 3 the rotated shape, and slot 1 is only read by theme 1.
     */
    private static int tintC0;
    private static int tintC1;
    private static int tintC2;
    private static int tintC3;
    /**
     * Fade C weight: 0 keeps the colour from the earlier stages, 256 replaces it fully with the C
     * tint.
     */
    private static int blendC;
    /**
     * Elapsed time of fade A, used as the lookup position in fadeTableC or fadeTableD.
     */
    private static int fadeAStep;
    private static boolean fadeAActive;
    private static int tintA0;
    private static int tintA1;
    private static int tintA2;
    private static int tintA3;
    /**
     * Fade A weight, applied first in the three-stage mix, so its result is what fades B and C
     * then blend away from.
     */
    private static int blendA;
    /**
     * Elapsed time of fade B, used as the lookup position in fadeTableC.
     */
    private static int fadeBStep;
    private static boolean fadeBActive;
    private static int tintB0;
    private static int tintB1;
    private static int tintB2;
    private static int tintB3;
    /**
     * Fade B weight, applied second, between the A and C stages.
     */
    private static int blendB;

    /**
     * Per-frame update of the background colour fades and drawing of the themed background.
     */
    private static void renderFrame() {
        // Advanced before anything else, so even the frame that handles a command sees the new
        // offset.
        scrollOffset += frameDelta;
        // Command handling only loads tints and resets a fade; the fades' weights are first
        // sampled further down in this same call.
        if (pendingCommand) {
            switch (commandCode) {
                // Codes 5 and -5 share tint setup and both restart fade A; they differ only later,
                // in which table fade A samples.
                case 5:
                case -5:
                    // Without bonus mode the tints are left as they were, but the fade below is
                    // still restarted.
                    if (hasBonus) {
                        // Each theme case writes all four slots; themes 0 and 2 to 5 set slot 1 to
                        // 0, and theme 2 also sets slot 3 to 0 because those slots are never drawn
                        // for it.
                        switch (themeIndex) {
                            case 0:
                                tintA0 = 15223113;
                                tintA1 = 0;
                                tintA2 = 12517420;
                                tintA3 = 12451840;
                                break;
                            case 1:
                                tintA0 = 15287040;
                                tintA1 = 15430160;
                                tintA2 = 16751940;
                                tintA3 = 15603222;
                                break;
                            case 2:
                                tintA0 = 15865379;
                                tintA1 = 0;
                                tintA2 = 13107204;
                                tintA3 = 0;
                                break;
                            case 3:
                                tintA0 = 12007950;
                                tintA1 = 0;
                                tintA2 = 8729608;
                                tintA3 = 12470287;
                                break;
                            case 4:
                                tintA0 = 10826569;
                                tintA1 = 0;
                                tintA2 = 4593953;
                                tintA3 = 10374485;
                                break;
                            case 5:
                                tintA0 = 16515072;
                                tintA1 = 0;
                                tintA2 = 8323586;
                                tintA3 = 16711680;
                                break;
                        }
                    }
                    // The weight starts at 0, so on this frame the colours are exactly what the
                    // other fades give until the sampling below replaces it.
                    blendA = 0;

                    // Restarting sets the step to 0 before the increment below, so the first
                    // sample is taken at position frameDelta, not 0.
                    fadeAActive = true;
                    fadeAStep = 0;
                    break;
                // Code 6 restarts only fade B; its tint slots are filled the same way as fade A's.
                case 6:
                    if (hasBonus) {
                        switch (themeIndex) {
                            case 0:
                                tintB0 = 16711680;
                                tintB1 = 0;
                                tintB2 = 8847391;
                                tintB3 = 9633792;
                                break;
                            case 1:
                                tintB0 = 15610880;
                                tintB1 = 16210444;
                                tintB2 = 16742966;
                                tintB3 = 14811136;
                                break;
                            case 2:
                                tintB0 = 16726586;
                                tintB1 = 0;
                                tintB2 = 16056325;
                                tintB3 = 0;
                                break;
                            case 3:
                                tintB0 = 16713993;
                                tintB1 = 0;
                                tintB2 = 11272192;
                                tintB3 = 11665408;
                                break;
                            case 4:
                                tintB0 = 14617612;
                                tintB1 = 0;
                                tintB2 = 8126464;
                                tintB3 = 14483970;
                                break;
                            case 5:
                                tintB0 = 12058624;
                                tintB1 = 0;
                                tintB2 = 14842130;
                                tintB3 = 16727357;
                                break;
                        }
                    }
                    // Starts fade B from no effect; the code 6 branch of the fade update later
                    // also forces blendA to 255.
                    blendB = 0;

                    fadeBActive = true;
                    fadeBStep = 0;
                    break;
                // Codes 8, 9 and 10 all restart fade C and differ only in the tint set they load.
                case 8:
                case 9:
                    // Theme 5 loads the same four values here that code 6 loads into the B slots
                    // for theme 5.
                    if (hasBonus) {
                        switch (themeIndex) {
                            case 0:
                                tintC0 = 15965136;
                                tintC1 = 0;
                                tintC2 = 16506351;
                                tintC3 = 16760303;
                                break;
                            case 1:
                                tintC0 = 15436365;
                                tintC1 = 16102743;
                                tintC2 = 16102743;
                                tintC3 = 16632692;
                                break;
                            case 2:
                                tintC0 = 16737380;
                                tintC1 = 0;
                                tintC2 = 14680069;
                                tintC3 = 0;
                                break;
                            case 3:
                                tintC0 = 6392930;
                                tintC1 = 0;
                                tintC2 = 11061355;
                                tintC3 = 10338153;
                                break;
                            case 4:
                                tintC0 = 1436159;
                                tintC1 = 0;
                                tintC2 = 53464;
                                tintC3 = 378586;
                                break;
                            case 5:
                                tintC0 = 12058624;
                                tintC1 = 0;
                                tintC2 = 14842130;
                                tintC3 = 16727357;
                                break;
                        }
                    }
                    // Reset so that a fade C restarted while already running starts again from no
                    // effect.
                    blendC = 0;

                    fadeCActive = true;
                    fadeCStep = 0;
                    break;
                // Same restart of fade C as codes 8 and 9, with a different set of tints for each
                // theme.
                case 10:
                    if (hasBonus) {
                        switch (themeIndex) {
                            case 0:
                                tintC0 = 14833092;
                                tintC1 = 0;
                                tintC2 = 14833092;
                                tintC3 = 16724900;
                                break;
                            case 1:
                                tintC0 = 13707122;
                                tintC1 = 14173050;
                                tintC2 = 14572186;
                                tintC3 = 14505362;
                                break;
                            case 2:
                                tintC0 = 16711914;
                                tintC1 = 0;
                                tintC2 = 10092696;
                                tintC3 = 0;
                                break;
                            case 3:
                                tintC0 = 11405770;
                                tintC1 = 0;
                                tintC2 = 16319230;
                                tintC3 = 15663351;
                                break;
                            case 4:
                                tintC0 = 13707122;
                                tintC1 = 0;
                                tintC2 = 7274620;
                                tintC3 = 14556138;
                                break;
                            case 5:
                                tintC0 = 8847507;
                                tintC1 = 0;
                                tintC2 = 13893857;
                                tintC3 = 13894628;
                                break;
                        }
                    }
                    // As for codes 8 and 9, the restart discards any running fade C progress.
                    blendC = 0;

                    fadeCActive = true;
                    fadeCStep = 0;
                    break;
            }
        }
        // Fade C advances on every frame it is active, whichever command started it.
        if (fadeCActive) {
            fadeCStep += frameDelta;
            // The weight is only resampled while commandCode is still 8, 9 or 10; after another
            // command arrives the step keeps growing but blendC holds its last sampled value.
            switch (commandCode) {
                case 8:
                case 9:
                case 10:
                    // Example: with frameDelta 16, the first frame after a restart samples
                    // fadeTableB at 16, the next at 32, and so on.
                    blendC = sampleTable(fadeCStep, fadeTableB);
                    if (layoutMode == 2) {
                        fadeCActive = false;
                    }
                    break;
            }
        }
        else {
            // Unlike blendA and blendB, which keep their last value when their fade stops, blendC
            // drops back to 0 on every frame fade C is inactive.
            blendC = 0;
        }
        // Fade A picks its table by the sign of the command: -5 uses fadeTableD, 5 uses
        // fadeTableC, and any other code leaves blendA unchanged while the step still advances.
        if (fadeAActive) {
            fadeAStep += frameDelta;
            switch (commandCode) {
                // Same one-shot rule for layoutMode 2 as fade C: one sample and then the fade
                // stops.
                case -5:
                    blendA = sampleTable(fadeAStep, fadeTableD);
                    if (layoutMode == 2) {
                        fadeAActive = false;
                    }
                    break;
                // Positive code 5 shares fadeTableC with fade B's code 6.
                case 5:
                    blendA = sampleTable(fadeAStep, fadeTableC);
                    if (layoutMode == 2) {
                        fadeAActive = false;
                    }
                    break;
            }
        }
        // Fade B is only driven while commandCode is 6; it has no stop condition other than
        // layoutMode 2.
        if (fadeBActive) {
            fadeBStep += frameDelta;
            switch (commandCode) {
                case 6:
                    // Pins the A stage at 255, so during fade B the A tint almost fully replaces
                    // each base colour and fade B blends onward from that tinted colour.
                    blendA = 255;
                    blendB = sampleTable(fadeBStep, fadeTableC);
                    if (layoutMode == 2) {
                        fadeBActive = false;
                    }
                    break;
            }
        }

        // Each colour blends its base value toward the A, B and C tints in turn (weights 0..256),
        // red/blue and green channels handled separately.
        if (hasBonus) {
            // Every theme below mixes a colour in the same three stages: base to A tint by blendA,
            // that result to B tint by blendB, then to C tint by blendC. Each stage computes
            // red/blue and green lanes as (old*(256-w) + tint*w), keeps the high byte of each lane
            // and shifts right 8. Example for one red byte: old 0x40, tint 0xC0, w 64 gives
            // 0x40*192 + 0xC0*64 = 0x6000, so the new red is 0x60.
            switch (themeIndex) {
                // Theme 0 mixes three colours: slots 0 and 2 form the background pair and slot 3
                // colours the rotated shape.
                case 0: {
                    // The two literals are the base colour split into a red/blue lane constant and
                    // a green lane constant. With all three weights at 0, every stage returns its
                    // input unchanged, so the base colour is drawn; with a weight of 256 that
                    // stage's tint fully replaces it.
                    int blendTop = (((((15663297 * (256 - blendA) + (tintA0 & 0xff00ff) * blendA & ~0xff00ff
                            | 31232 * (256 - blendA) + (tintA0 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00ff) * (256 - blendB)
                            + (tintB0 & 0xff00ff) * blendB & ~0xff00ff | ((15663297 * (256 - blendA) + (tintA0 & 0xff00ff) * blendA
                            & ~0xff00ff | 31232 * (256 - blendA) + (tintA0 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00)
                            * (256 - blendB) + (tintB0 & 0xff00) * blendB & 0xff0000) >> 8 & 0xff00ff) * (256 - blendC)
                            + (tintC0 & 0xff00ff) * blendC & ~0xff00ff | ((((15663297 * (256 - blendA) + (tintA0 & 0xff00ff) * blendA
                            & ~0xff00ff | 31232 * (256 - blendA) + (tintA0 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00ff)
                            * (256 - blendB) + (tintB0 & 0xff00ff) * blendB & ~0xff00ff | ((15663297 * (256 - blendA)
                            + (tintA0 & 0xff00ff) * blendA & ~0xff00ff | 31232 * (256 - blendA) + (tintA0 & 0xff00) * blendA & 0xff0000)
                            >> 8 & 0xff00) * (256 - blendB) + (tintB0 & 0xff00) * blendB & 0xff0000) >> 8 & 0xff00) * (256 - blendC)
                            + (tintC0 & 0xff00) * blendC & 0xff0000) >> 8;
                    // Same three-stage mix as blendTop, with tint slot 2 and its own base
                    // constants.
                    int blendMid = (((((16646365 * (256 - blendA) + (tintA2 & 0xff00ff) * blendA & ~0xff00ff
                            | 50432 * (256 - blendA) + (tintA2 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00ff) * (256 - blendB)
                            + (tintB2 & 0xff00ff) * blendB & ~0xff00ff | ((16646365 * (256 - blendA) + (tintA2 & 0xff00ff) * blendA
                            & ~0xff00ff | 50432 * (256 - blendA) + (tintA2 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00)
                            * (256 - blendB) + (tintB2 & 0xff00) * blendB & 0xff0000) >> 8 & 0xff00ff) * (256 - blendC)
                            + (tintC2 & 0xff00ff) * blendC & ~0xff00ff | ((((16646365 * (256 - blendA) + (tintA2 & 0xff00ff) * blendA
                            & ~0xff00ff | 50432 * (256 - blendA) + (tintA2 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00ff)
                            * (256 - blendB) + (tintB2 & 0xff00ff) * blendB & ~0xff00ff | ((16646365 * (256 - blendA)
                            + (tintA2 & 0xff00ff) * blendA & ~0xff00ff | 50432 * (256 - blendA) + (tintA2 & 0xff00) * blendA & 0xff0000)
                            >> 8 & 0xff00) * (256 - blendB) + (tintB2 & 0xff00) * blendB & 0xff0000) >> 8 & 0xff00) * (256 - blendC)
                            + (tintC2 & 0xff00) * blendC & 0xff0000) >> 8;
                    // Uses tint slot 3, which in the tint tables is the slot set apart for the
                    // rotated shape.
                    int blendBot = (((((16122064 * (256 - blendA) + (tintA3 & 0xff00ff) * blendA & ~0xff00ff
                            | 41216 * (256 - blendA) + (tintA3 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00ff) * (256 - blendB)
                            + (tintB3 & 0xff00ff) * blendB & ~0xff00ff | ((16122064 * (256 - blendA) + (tintA3 & 0xff00ff) * blendA
                            & ~0xff00ff | 41216 * (256 - blendA) + (tintA3 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00)
                            * (256 - blendB) + (tintB3 & 0xff00) * blendB & 0xff0000) >> 8 & 0xff00ff) * (256 - blendC)
                            + (tintC3 & 0xff00ff) * blendC & ~0xff00ff | ((((16122064 * (256 - blendA) + (tintA3 & 0xff00ff) * blendA
                            & ~0xff00ff | 41216 * (256 - blendA) + (tintA3 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00ff)
                            * (256 - blendB) + (tintB3 & 0xff00ff) * blendB & ~0xff00ff | ((16122064 * (256 - blendA)
                            + (tintA3 & 0xff00ff) * blendA & ~0xff00ff | 41216 * (256 - blendA) + (tintA3 & 0xff00) * blendA & 0xff0000)
                            >> 8 & 0xff00) * (256 - blendB) + (tintB3 & 0xff00) * blendB & 0xff0000) >> 8 & 0xff00) * (256 - blendC)
                            + (tintC3 & 0xff00) * blendC & 0xff0000) >> 8;
                    // The first colour argument is the mix of slot 0 and the second is the mix of
                    // slot 2, over the full 240 by 320 area.
                    drawGradientRect(0, 0, 240, 320, blendTop, blendMid, 10);
                    // Drawn after the background rectangle, so the rotated shape lies on top of
                    // it.
                    drawRotated(120, 85, 960, 0, 360, blendBot);
                    // Particles are drawn before the icon here, so the icon lies on top of them.
                    drawParticles();
                    drawIcon(759, 120, 320, 33, 0);
                    break;
                }
                // Theme 1 is the only theme that reads all four tint slots, and it is the only one
                // whose slot 1 tints are non-zero.
                case 1: {
                    // Mix of slot 0 with its base constants, used as the top colour of the upper
                    // half.
                    int blendTopOuter = (((((14811136 * (256 - blendA) + (tintA0 & 0xff00ff) * blendA & ~0xff00ff
                            | 22528 * (256 - blendA) + (tintA0 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00ff) * (256 - blendB)
                            + (tintB0 & 0xff00ff) * blendB & ~0xff00ff | ((14811136 * (256 - blendA) + (tintA0 & 0xff00ff) * blendA
                            & ~0xff00ff | 22528 * (256 - blendA) + (tintA0 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00)
                            * (256 - blendB) + (tintB0 & 0xff00) * blendB & 0xff0000) >> 8 & 0xff00ff) * (256 - blendC)
                            + (tintC0 & 0xff00ff) * blendC & ~0xff00ff | ((((14811136 * (256 - blendA) + (tintA0 & 0xff00ff) * blendA
                            & ~0xff00ff | 22528 * (256 - blendA) + (tintA0 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00ff)
                            * (256 - blendB) + (tintB0 & 0xff00ff) * blendB & ~0xff00ff | ((14811136 * (256 - blendA)
                            + (tintA0 & 0xff00ff) * blendA & ~0xff00ff | 22528 * (256 - blendA) + (tintA0 & 0xff00) * blendA & 0xff0000)
                            >> 8 & 0xff00) * (256 - blendB) + (tintB0 & 0xff00) * blendB & 0xff0000) >> 8 & 0xff00) * (256 - blendC)
                            + (tintC0 & 0xff00) * blendC & 0xff0000) >> 8;
                    // Mix of slot 1; it ends the upper gradient and starts the lower one.
                    int blendTopInner = (((((15532032 * (256 - blendA) + (tintA1 & 0xff00ff) * blendA & ~0xff00ff
                            | 34304 * (256 - blendA) + (tintA1 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00ff) * (256 - blendB)
                            + (tintB1 & 0xff00ff) * blendB & ~0xff00ff | ((15532032 * (256 - blendA) + (tintA1 & 0xff00ff) * blendA
                            & ~0xff00ff | 34304 * (256 - blendA) + (tintA1 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00)
                            * (256 - blendB) + (tintB1 & 0xff00) * blendB & 0xff0000) >> 8 & 0xff00ff) * (256 - blendC)
                            + (tintC1 & 0xff00ff) * blendC & ~0xff00ff | ((((15532032 * (256 - blendA) + (tintA1 & 0xff00ff) * blendA
                            & ~0xff00ff | 34304 * (256 - blendA) + (tintA1 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00ff)
                            * (256 - blendB) + (tintB1 & 0xff00ff) * blendB & ~0xff00ff | ((15532032 * (256 - blendA)
                            + (tintA1 & 0xff00ff) * blendA & ~0xff00ff | 34304 * (256 - blendA) + (tintA1 & 0xff00) * blendA & 0xff0000)
                            >> 8 & 0xff00) * (256 - blendB) + (tintB1 & 0xff00) * blendB & 0xff0000) >> 8 & 0xff00) * (256 - blendC)
                            + (tintC1 & 0xff00) * blendC & 0xff0000) >> 8;
                    // Mix of slot 2, used as the colour at the bottom edge of the lower half.
                    int blendBotOuter = (((((16711771 * (256 - blendA) + (tintA2 & 0xff00ff) * blendA & ~0xff00ff
                            | 52992 * (256 - blendA) + (tintA2 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00ff) * (256 - blendB)
                            + (tintB2 & 0xff00ff) * blendB & ~0xff00ff | ((16711771 * (256 - blendA) + (tintA2 & 0xff00ff) * blendA
                            & ~0xff00ff | 52992 * (256 - blendA) + (tintA2 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00)
                            * (256 - blendB) + (tintB2 & 0xff00) * blendB & 0xff0000) >> 8 & 0xff00ff) * (256 - blendC)
                            + (tintC2 & 0xff00ff) * blendC & ~0xff00ff | ((((16711771 * (256 - blendA) + (tintA2 & 0xff00ff) * blendA
                            & ~0xff00ff | 52992 * (256 - blendA) + (tintA2 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00ff)
                            * (256 - blendB) + (tintB2 & 0xff00ff) * blendB & ~0xff00ff | ((16711771 * (256 - blendA)
                            + (tintA2 & 0xff00ff) * blendA & ~0xff00ff | 52992 * (256 - blendA) + (tintA2 & 0xff00) * blendA & 0xff0000)
                            >> 8 & 0xff00) * (256 - blendB) + (tintB2 & 0xff00) * blendB & 0xff0000) >> 8 & 0xff00) * (256 - blendC)
                            + (tintC2 & 0xff00) * blendC & 0xff0000) >> 8;
                    // Mix of slot 3, passed only to the rotated shape.
                    int blendBotInner = (((((16252978 * (256 - blendA) + (tintA3 & 0xff00ff) * blendA & ~0xff00ff
                            | 45056 * (256 - blendA) + (tintA3 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00ff) * (256 - blendB)
                            + (tintB3 & 0xff00ff) * blendB & ~0xff00ff | ((16252978 * (256 - blendA) + (tintA3 & 0xff00ff) * blendA
                            & ~0xff00ff | 45056 * (256 - blendA) + (tintA3 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00)
                            * (256 - blendB) + (tintB3 & 0xff00) * blendB & 0xff0000) >> 8 & 0xff00ff) * (256 - blendC)
                            + (tintC3 & 0xff00ff) * blendC & ~0xff00ff | ((((16252978 * (256 - blendA) + (tintA3 & 0xff00ff) * blendA
                            & ~0xff00ff | 45056 * (256 - blendA) + (tintA3 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00ff)
                            * (256 - blendB) + (tintB3 & 0xff00ff) * blendB & ~0xff00ff | ((16252978 * (256 - blendA)
                            + (tintA3 & 0xff00ff) * blendA & ~0xff00ff | 45056 * (256 - blendA) + (tintA3 & 0xff00) * blendA & 0xff0000)
                            >> 8 & 0xff00) * (256 - blendB) + (tintB3 & 0xff00) * blendB & 0xff0000) >> 8 & 0xff00) * (256 - blendC)
                            + (tintC3 & 0xff00) * blendC & 0xff0000) >> 8;
                    // The background is split at y 160 into two 160-high calls; passing
                    // blendTopInner to both means the halves share one colour at the split line.
                    drawGradientRect(0, 0, 240, 160, blendTopOuter, blendTopInner, 10);
                    drawGradientRect(0, 160, 240, 160, blendTopInner, blendBotOuter, 10);
                    // Drawn after both halves of the background, so it lies on top of them.
                    drawRotated(120, 80, 960, 0, 360, blendBotInner);
                    // Two icons with the same id are placed near the left and right edges, at x 7
                    // and x 233, with different anchor values.
                    drawIcon(764, 7, 320, 36, 0);
                    drawIcon(764, 233, 320, 40, 0);
                    drawParticles();
                    // Drawn last, after the particles, so this icon is the topmost element of
                    // theme 1.
                    drawIcon(765, 120, 80, 3, 0);
                    break;
                }
                // Theme 2 computes its colours inline and uses only slots 0 and 2, which matches
                // its tint tables leaving slots 1 and 3 at 0.
                case 2: {
                    // The green lane constant is 0 in both colours, so with all weights at 0 the
                    // green channel is 0 and any green comes only from the tints.
                    drawGradientRect(0, 0, 240, 320,
                            (((((15138840 * (256 - blendA) + (tintA0 & 0xff00ff) * blendA & ~0xff00ff
                            | 0 * (256 - blendA) + (tintA0 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00ff) * (256 - blendB)
                            + (tintB0 & 0xff00ff) * blendB & ~0xff00ff | ((15138840 * (256 - blendA) + (tintA0 & 0xff00ff) * blendA
                            & ~0xff00ff | 0 * (256 - blendA) + (tintA0 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00) * (256 - blendB)
                            + (tintB0 & 0xff00) * blendB & 0xff0000) >> 8 & 0xff00ff) * (256 - blendC) + (tintC0 & 0xff00ff) * blendC
                            & ~0xff00ff | ((((15138840 * (256 - blendA) + (tintA0 & 0xff00ff) * blendA & ~0xff00ff
                            | 0 * (256 - blendA) + (tintA0 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00ff) * (256 - blendB)
                            + (tintB0 & 0xff00ff) * blendB & ~0xff00ff | ((15138840 * (256 - blendA) + (tintA0 & 0xff00ff) * blendA
                            & ~0xff00ff | 0 * (256 - blendA) + (tintA0 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00) * (256 - blendB)
                            + (tintB0 & 0xff00) * blendB & 0xff0000) >> 8 & 0xff00) * (256 - blendC) + (tintC0 & 0xff00) * blendC & 0xff0000)
                            >> 8,
                            (((((10092547 * (256 - blendA) + (tintA2 & 0xff00ff) * blendA & ~0xff00ff
                            | 0 * (256 - blendA) + (tintA2 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00ff) * (256 - blendB)
                            + (tintB2 & 0xff00ff) * blendB & ~0xff00ff | ((10092547 * (256 - blendA) + (tintA2 & 0xff00ff) * blendA
                            & ~0xff00ff | 0 * (256 - blendA) + (tintA2 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00) * (256 - blendB)
                            + (tintB2 & 0xff00) * blendB & 0xff0000) >> 8 & 0xff00ff) * (256 - blendC) + (tintC2 & 0xff00ff) * blendC
                            & ~0xff00ff | ((((10092547 * (256 - blendA) + (tintA2 & 0xff00ff) * blendA & ~0xff00ff
                            | 0 * (256 - blendA) + (tintA2 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00ff) * (256 - blendB)
                            + (tintB2 & 0xff00ff) * blendB & ~0xff00ff | ((10092547 * (256 - blendA) + (tintA2 & 0xff00ff) * blendA
                            & ~0xff00ff | 0 * (256 - blendA) + (tintA2 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00) * (256 - blendB)
                            + (tintB2 & 0xff00) * blendB & 0xff0000) >> 8 & 0xff00) * (256 - blendC) + (tintC2 & 0xff00) * blendC & 0xff0000)
                            >> 8, 10);
                    // Theme 2 draws its icons before the particles, unlike themes 0 and 1.
                    drawIcon(770, 120, 320, 33, 0);
                    drawIcon(771, 120, 160, 3, 0);
                    drawParticles();
                    break;
                }
                // Theme 3 draws a half-turn rotated shape and then a fixed region over the
                // gradient.
                case 3: {
                    // Mix of slot 0 for the top colour of the gradient.
                    int blendTop = (((((786446 * (256 - blendA) + (tintA0 & 0xff00ff) * blendA & ~0xff00ff
                            | 19968 * (256 - blendA) + (tintA0 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00ff) * (256 - blendB)
                            + (tintB0 & 0xff00ff) * blendB & ~0xff00ff | ((786446 * (256 - blendA) + (tintA0 & 0xff00ff) * blendA
                            & ~0xff00ff | 19968 * (256 - blendA) + (tintA0 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00)
                            * (256 - blendB) + (tintB0 & 0xff00) * blendB & 0xff0000) >> 8 & 0xff00ff) * (256 - blendC)
                            + (tintC0 & 0xff00ff) * blendC & ~0xff00ff | ((((786446 * (256 - blendA) + (tintA0 & 0xff00ff) * blendA
                            & ~0xff00ff | 19968 * (256 - blendA) + (tintA0 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00ff)
                            * (256 - blendB) + (tintB0 & 0xff00ff) * blendB & ~0xff00ff | ((786446 * (256 - blendA)
                            + (tintA0 & 0xff00ff) * blendA & ~0xff00ff | 19968 * (256 - blendA) + (tintA0 & 0xff00) * blendA & 0xff0000)
                            >> 8 & 0xff00) * (256 - blendB) + (tintB0 & 0xff00) * blendB & 0xff0000) >> 8 & 0xff00) * (256 - blendC)
                            + (tintC0 & 0xff00) * blendC & 0xff0000) >> 8;
                    // blendMidA and blendMidB share the same base constants, so they differ only
                    // through the slot 2 and slot 3 tints.
                    int blendMidA = (((((7929883 * (256 - blendA) + (tintA2 & 0xff00ff) * blendA & ~0xff00ff
                            | 43520 * (256 - blendA) + (tintA2 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00ff) * (256 - blendB)
                            + (tintB2 & 0xff00ff) * blendB & ~0xff00ff | ((7929883 * (256 - blendA) + (tintA2 & 0xff00ff) * blendA
                            & ~0xff00ff | 43520 * (256 - blendA) + (tintA2 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00)
                            * (256 - blendB) + (tintB2 & 0xff00) * blendB & 0xff0000) >> 8 & 0xff00ff) * (256 - blendC)
                            + (tintC2 & 0xff00ff) * blendC & ~0xff00ff | ((((7929883 * (256 - blendA) + (tintA2 & 0xff00ff) * blendA
                            & ~0xff00ff | 43520 * (256 - blendA) + (tintA2 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00ff)
                            * (256 - blendB) + (tintB2 & 0xff00ff) * blendB & ~0xff00ff | ((7929883 * (256 - blendA)
                            + (tintA2 & 0xff00ff) * blendA & ~0xff00ff | 43520 * (256 - blendA) + (tintA2 & 0xff00) * blendA & 0xff0000)
                            >> 8 & 0xff00) * (256 - blendB) + (tintB2 & 0xff00) * blendB & 0xff0000) >> 8 & 0xff00) * (256 - blendC)
                            + (tintC2 & 0xff00) * blendC & 0xff0000) >> 8;
                    // Mix of slot 3 for the rotated shape, from the same base as blendMidA.
                    int blendMidB = (((((7929883 * (256 - blendA) + (tintA3 & 0xff00ff) * blendA & ~0xff00ff
                            | 43520 * (256 - blendA) + (tintA3 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00ff) * (256 - blendB)
                            + (tintB3 & 0xff00ff) * blendB & ~0xff00ff | ((7929883 * (256 - blendA) + (tintA3 & 0xff00ff) * blendA
                            & ~0xff00ff | 43520 * (256 - blendA) + (tintA3 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00)
                            * (256 - blendB) + (tintB3 & 0xff00) * blendB & 0xff0000) >> 8 & 0xff00ff) * (256 - blendC)
                            + (tintC3 & 0xff00ff) * blendC & ~0xff00ff | ((((7929883 * (256 - blendA) + (tintA3 & 0xff00ff) * blendA
                            & ~0xff00ff | 43520 * (256 - blendA) + (tintA3 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00ff)
                            * (256 - blendB) + (tintB3 & 0xff00ff) * blendB & ~0xff00ff | ((7929883 * (256 - blendA)
                            + (tintA3 & 0xff00ff) * blendA & ~0xff00ff | 43520 * (256 - blendA) + (tintA3 & 0xff00) * blendA & 0xff0000)
                            >> 8 & 0xff00) * (256 - blendB) + (tintB3 & 0xff00) * blendB & 0xff0000) >> 8 & 0xff00) * (256 - blendC)
                            + (tintC3 & 0xff00) * blendC & 0xff0000) >> 8;
                    // Full-screen gradient from the slot 0 mix to the slot 2 mix.
                    drawGradientRect(0, 0, 240, 320, blendTop, blendMidA, 10);
                    // Its centre y of 340 lies below the 320-high area, and its angle arguments
                    // span 0 to 180 rather than the 0 to 360 used by the other themes.
                    drawRotated(120, 340, 960, 0, 180, blendMidB);
                    // Drawn over the gradient and rotated shape with the same full-area bounds
                    // that the non-bonus modes pass to drawRegion.
                    drawRegion(0, 0, 240, 320, 777);
                    drawIcon(776, 120, 320, 33, 0);
                    drawParticles();
                    break;
                }
                // Theme 4 follows the theme 0 structure: a gradient, one rotated shape, a bottom
                // icon and the particles.
                case 4: {
                    // Mix of slot 0 for the top colour of the gradient.
                    int blendTop = (((((786655 * (256 - blendA) + (tintA0 & 0xff00ff) * blendA & ~0xff00ff
                            | 51968 * (256 - blendA) + (tintA0 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00ff) * (256 - blendB)
                            + (tintB0 & 0xff00ff) * blendB & ~0xff00ff | ((786655 * (256 - blendA) + (tintA0 & 0xff00ff) * blendA
                            & ~0xff00ff | 51968 * (256 - blendA) + (tintA0 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00)
                            * (256 - blendB) + (tintB0 & 0xff00) * blendB & 0xff0000) >> 8 & 0xff00ff) * (256 - blendC)
                            + (tintC0 & 0xff00ff) * blendC & ~0xff00ff | ((((786655 * (256 - blendA) + (tintA0 & 0xff00ff) * blendA
                            & ~0xff00ff | 51968 * (256 - blendA) + (tintA0 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00ff)
                            * (256 - blendB) + (tintB0 & 0xff00ff) * blendB & ~0xff00ff | ((786655 * (256 - blendA)
                            + (tintA0 & 0xff00ff) * blendA & ~0xff00ff | 51968 * (256 - blendA) + (tintA0 & 0xff00) * blendA & 0xff0000)
                            >> 8 & 0xff00) * (256 - blendB) + (tintB0 & 0xff00) * blendB & 0xff0000) >> 8 & 0xff00) * (256 - blendC)
                            + (tintC0 & 0xff00) * blendC & 0xff0000) >> 8;
                    // The red/blue base constant here is small, so with no tint this colour's
                    // red/blue lane is almost all zero bits.
                    int blendMidA = (((((124 * (256 - blendA) + (tintA2 & 0xff00ff) * blendA & ~0xff00ff
                            | 25344 * (256 - blendA) + (tintA2 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00ff) * (256 - blendB)
                            + (tintB2 & 0xff00ff) * blendB & ~0xff00ff | ((124 * (256 - blendA) + (tintA2 & 0xff00ff) * blendA
                            & ~0xff00ff | 25344 * (256 - blendA) + (tintA2 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00)
                            * (256 - blendB) + (tintB2 & 0xff00) * blendB & 0xff0000) >> 8 & 0xff00ff) * (256 - blendC)
                            + (tintC2 & 0xff00ff) * blendC & ~0xff00ff | ((((124 * (256 - blendA) + (tintA2 & 0xff00ff) * blendA
                            & ~0xff00ff | 25344 * (256 - blendA) + (tintA2 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00ff)
                            * (256 - blendB) + (tintB2 & 0xff00ff) * blendB & ~0xff00ff | ((124 * (256 - blendA)
                            + (tintA2 & 0xff00ff) * blendA & ~0xff00ff | 25344 * (256 - blendA) + (tintA2 & 0xff00) * blendA & 0xff0000)
                            >> 8 & 0xff00) * (256 - blendB) + (tintB2 & 0xff00) * blendB & 0xff0000) >> 8 & 0xff00) * (256 - blendC)
                            + (tintC2 & 0xff00) * blendC & 0xff0000) >> 8;
                    int blendMidB = (((((524496 * (256 - blendA) + (tintA3 & 0xff00ff) * blendA & ~0xff00ff
                            | 48384 * (256 - blendA) + (tintA3 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00ff) * (256 - blendB)
                            + (tintB3 & 0xff00ff) * blendB & ~0xff00ff | ((524496 * (256 - blendA) + (tintA3 & 0xff00ff) * blendA
                            & ~0xff00ff | 48384 * (256 - blendA) + (tintA3 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00)
                            * (256 - blendB) + (tintB3 & 0xff00) * blendB & 0xff0000) >> 8 & 0xff00ff) * (256 - blendC)
                            + (tintC3 & 0xff00ff) * blendC & ~0xff00ff | ((((524496 * (256 - blendA) + (tintA3 & 0xff00ff) * blendA
                            & ~0xff00ff | 48384 * (256 - blendA) + (tintA3 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00ff)
                            * (256 - blendB) + (tintB3 & 0xff00ff) * blendB & ~0xff00ff | ((524496 * (256 - blendA)
                            + (tintA3 & 0xff00ff) * blendA & ~0xff00ff | 48384 * (256 - blendA) + (tintA3 & 0xff00) * blendA & 0xff0000)
                            >> 8 & 0xff00) * (256 - blendB) + (tintB3 & 0xff00) * blendB & 0xff0000) >> 8 & 0xff00) * (256 - blendC)
                            + (tintC3 & 0xff00) * blendC & 0xff0000) >> 8;
                    // Full-screen gradient from the slot 0 mix to the slot 2 mix.
                    drawGradientRect(0, 0, 240, 320, blendTop, blendMidA, 10);
                    // Centred at x 120 and y 111, with the slot 3 mix as its colour.
                    drawRotated(120, 111, 960, 0, 360, blendMidB);
                    drawIcon(782, 120, 320, 33, 0);
                    drawParticles();
                    break;
                }
                // Theme 5 places the rotated shape at the top-right corner and adds an icon at the
                // top edge as well as the bottom.
                case 5: {
                    // The green lane constant is 0, so this colour has no green until a tint adds
                    // some.
                    int blendTopA = (((((4980736 * (256 - blendA) + (tintA0 & 0xff00ff) * blendA & ~0xff00ff
                            | 0 * (256 - blendA) + (tintA0 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00ff) * (256 - blendB)
                            + (tintB0 & 0xff00ff) * blendB & ~0xff00ff | ((4980736 * (256 - blendA) + (tintA0 & 0xff00ff) * blendA
                            & ~0xff00ff | 0 * (256 - blendA) + (tintA0 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00)
                            * (256 - blendB) + (tintB0 & 0xff00) * blendB & 0xff0000) >> 8 & 0xff00ff) * (256 - blendC)
                            + (tintC0 & 0xff00ff) * blendC & ~0xff00ff | ((((4980736 * (256 - blendA) + (tintA0 & 0xff00ff) * blendA
                            & ~0xff00ff | 0 * (256 - blendA) + (tintA0 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00ff)
                            * (256 - blendB) + (tintB0 & 0xff00ff) * blendB & ~0xff00ff | ((4980736 * (256 - blendA)
                            + (tintA0 & 0xff00ff) * blendA & ~0xff00ff | 0 * (256 - blendA) + (tintA0 & 0xff00) * blendA & 0xff0000)
                            >> 8 & 0xff00) * (256 - blendB) + (tintB0 & 0xff00) * blendB & 0xff0000) >> 8 & 0xff00) * (256 - blendC)
                            + (tintC0 & 0xff00) * blendC & 0xff0000) >> 8;
                    int blendMidA = (((((12976192 * (256 - blendA) + (tintA2 & 0xff00ff) * blendA & ~0xff00ff
                            | 37376 * (256 - blendA) + (tintA2 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00ff) * (256 - blendB)
                            + (tintB2 & 0xff00ff) * blendB & ~0xff00ff | ((12976192 * (256 - blendA) + (tintA2 & 0xff00ff) * blendA
                            & ~0xff00ff | 37376 * (256 - blendA) + (tintA2 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00)
                            * (256 - blendB) + (tintB2 & 0xff00) * blendB & 0xff0000) >> 8 & 0xff00ff) * (256 - blendC)
                            + (tintC2 & 0xff00ff) * blendC & ~0xff00ff | ((((12976192 * (256 - blendA) + (tintA2 & 0xff00ff) * blendA
                            & ~0xff00ff | 37376 * (256 - blendA) + (tintA2 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00ff)
                            * (256 - blendB) + (tintB2 & 0xff00ff) * blendB & ~0xff00ff | ((12976192 * (256 - blendA)
                            + (tintA2 & 0xff00ff) * blendA & ~0xff00ff | 37376 * (256 - blendA) + (tintA2 & 0xff00) * blendA & 0xff0000)
                            >> 8 & 0xff00) * (256 - blendB) + (tintB2 & 0xff00) * blendB & 0xff0000) >> 8 & 0xff00) * (256 - blendC)
                            + (tintC2 & 0xff00) * blendC & 0xff0000) >> 8;
                    int blendMidB = (((((12386364 * (256 - blendA) + (tintA3 & 0xff00ff) * blendA & ~0xff00ff
                            | 34816 * (256 - blendA) + (tintA3 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00ff) * (256 - blendB)
                            + (tintB3 & 0xff00ff) * blendB & ~0xff00ff | ((12386364 * (256 - blendA) + (tintA3 & 0xff00ff) * blendA
                            & ~0xff00ff | 34816 * (256 - blendA) + (tintA3 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00)
                            * (256 - blendB) + (tintB3 & 0xff00) * blendB & 0xff0000) >> 8 & 0xff00ff) * (256 - blendC)
                            + (tintC3 & 0xff00ff) * blendC & ~0xff00ff | ((((12386364 * (256 - blendA) + (tintA3 & 0xff00ff) * blendA
                            & ~0xff00ff | 34816 * (256 - blendA) + (tintA3 & 0xff00) * blendA & 0xff0000) >> 8 & 0xff00ff)
                            * (256 - blendB) + (tintB3 & 0xff00ff) * blendB & ~0xff00ff | ((12386364 * (256 - blendA)
                            + (tintA3 & 0xff00ff) * blendA & ~0xff00ff | 34816 * (256 - blendA) + (tintA3 & 0xff00) * blendA & 0xff0000)
                            >> 8 & 0xff00) * (256 - blendB) + (tintB3 & 0xff00) * blendB & 0xff0000) >> 8 & 0xff00) * (256 - blendC)
                            + (tintC3 & 0xff00) * blendC & 0xff0000) >> 8;
                    drawGradientRect(0, 0, 240, 320, blendTopA, blendMidA, 10);
                    // The only call with a non-zero fourth argument, 150, and with 270 as the
                    // fifth.
                    drawRotated(240, 0, 960, 150, 270, blendMidB);
                    // Anchored at y 0, while the other icon of this theme is anchored at y 320.
                    drawIcon(787, 120, 0, 17, 0);
                    drawIcon(788, 120, 320, 33, 0);
                    drawParticles();
                    break;
                }
            }
        } else {
            // The non-bonus path ignores every tint and blend weight; only mode 4 reads
            // scrollOffset.
            switch (modeIndex) {
                // Modes 1 to 3 differ only in the region id passed to drawRegion, always over the
                // full 240 by 320 area.
                case 1:
                    drawRegion(0, 0, 240, 320, 793);
                    drawParticles();
                    break;
                case 2:
                    drawRegion(0, 0, 240, 320, 797);
                    drawParticles();
                    break;
                case 3:
                    drawRegion(0, 0, 240, 320, 801);
                    drawParticles();
                    break;
                case 4: {
                    // Wrapping keeps scrollOffset between 0 and 899 while it is not negative, so
                    // the sampleTable lookup stays bounded; with a negative frameDelta the Java
                    // remainder keeps the negative sign.
                    scrollOffset = scrollOffset % 900;
                    // Toggled before each ring, so the first and largest ring gets the first
                    // colour and the colours then alternate.
                    boolean flag = false;
                    // Concentric rings with alternating colours, pulsing with the scroll offset
                    for (int idx = 640; idx > 0; idx -= 35) {
                        // idx takes 640, 605, ... down to 10: 19 rings, the smallest of base size
                        // 10.
                        flag = !flag;
                        if (flag) {
                            graphics.setColor(4357341);
                        } else {
                            graphics.setColor(11323120);
                        }
                        // Every ring grows by the same amount, sampleTable's value times 70 over
                        // 256; for example a sample of 128 adds 35, turning the 640 ring into 675.
                        int size = idx + (sampleTable(scrollOffset, fadeTableA) * 70 >> 8);
                        // The circle is centred at (120, 300) by subtracting half the size; for
                        // size 675 the box starts at (-217, -37). Larger rings come first, so each
                        // smaller ring covers the middle of the previous one.
                        graphics.fillArc(120 - (size >> 1), 300 - (size >> 1), size, size, 0, 360);
                    }
                    break;
                }
            }
        }
        // Cleared after both the command setup and the drawing, so each command changes the tints
        // and restarts its fade only once, even though the fades keep reading commandCode on later
        // frames.
        pendingCommand = false;
    }
}
