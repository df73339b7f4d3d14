/**
 * Runnable that clears the form's info screen, shows a waiting message on it, makes it the current
 * display, then calls fetchResponse with the form's URL.
 */
final class RegisterTask implements Runnable {
   private final RegisterForm form;

   RegisterTask(RegisterForm form) {
      this.form = form;
   }

   public final void run() {
      RegisterForm.getInfoForm(this.form).deleteAll();
      RegisterForm.getInfoForm(this.form).append("Registing, Please Wait... \n");
      GMIDlet.display.setCurrent(RegisterForm.getInfoForm(this.form));
      this.form.fetchResponse(RegisterForm.getUrl(this.form));
   }
}
