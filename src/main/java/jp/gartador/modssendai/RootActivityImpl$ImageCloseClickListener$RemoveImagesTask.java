/*
 * Runnable that, unless the activity's overlay is locked, removes the listener's two image views
 * from its layout and then shows either the listener's message or, when its flag is false, the
 * settings' default page.
 */
package jp.gartador.modssendai;

class RootActivityImpl$ImageCloseClickListener$RemoveImagesTask implements Runnable {
    final RootActivityImpl$ImageCloseClickListener parent;

    RootActivityImpl$ImageCloseClickListener$RemoveImagesTask(RootActivityImpl$ImageCloseClickListener parent) {
        this.parent = parent;
    }

    public void run() {
        if (!this.parent.activity.isOverlayLocked) {
            this.parent.layout.removeView(this.parent.firstimage);
            this.parent.layout.removeView(this.parent.secondimage);
            this.parent.activity.pageController.showPage(true, this.parent.flag ? this.parent.msg : RootActivityImpl.appSettings.getDefaultPage());
        }

    }
}
