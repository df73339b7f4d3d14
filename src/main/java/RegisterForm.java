/*
 * Takes a player name and sends it, with the steps string it was built with, to the rank server as
 * a GET query, then shows the server's reply on a second form. Register builds the URL and hands
 * this form to a RegisterTask on a new thread; the static accessors give other classes the URL and
 * the reply form. Exit on either form quits the game.
 */
import java.io.InputStreamReader;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Register the steps of each level under a name on the rank server.
 */
public final class RegisterForm extends Form implements CommandListener
{
	private String steps;
	private String url = null;
	private Form infoForm = new Form("Register Rank");
	private TextField nameField = new TextField("Name:", "", 16, TextField.ANY);
	private Command registerCommand = new Command("Register", Command.OK, 1);
	private Command exitCommand = new Command("Exit", Command.EXIT, 1);
	
	public RegisterForm(String steps)
	{
		super("Register Rank");
		this.steps = steps;
		append(nameField);
		addCommand(registerCommand);
		addCommand(exitCommand);
		setCommandListener(this);
		infoForm.addCommand(exitCommand);
		infoForm.setCommandListener(this);
	}
	
	static Form getInfoForm(RegisterForm form)
	{
		return form.infoForm;
	}
	
	static String getUrl(RegisterForm form)
	{
		return form.url;
	}
	
	public void commandAction(Command c, Displayable d)
	{
		if(c == registerCommand)
		{
			// Only the name goes through encode; the steps string is added as it is. For example,
			// the name "Ann B" gives name=Ann%20B.
			url = GMIDlet.rankServer + "/wood/register.php?name=" + encode(nameField.getString()) + "&steps=" + steps;
			// The network call runs on its own thread, so the thread that delivered the command is
			// not held up while it waits.
			new Thread(new RegisterTask(this)).start();
		}
		else if(c == exitCommand)
			GMIDlet.quitApp();
	}
	
	/**
	 * Ask the rank server and show its answer, or the error, on the info form.
	 */
	final void fetchResponse(String url)
	{
		try
		{
			HttpConnection con = (HttpConnection)Connector.open(url, Connector.READ);
			int responseCode = con.getResponseCode();
			InputStreamReader reader = new InputStreamReader(con.openInputStream(), "UTF-8");
			StringBuffer sb = new StringBuffer();
			int ch = 0;
			while((ch = reader.read()) >= 0)
				sb.append((char)ch);
			reader.close();
			con.close();
			// A reply other than 200 still shows its body, with the code added after it.
			if(responseCode != 200)
				sb.append("\nHTTP response code: " + responseCode);
			infoForm.append(sb.toString());
		}
		catch(Exception e)
		{
			infoForm.append("Error - Exception:\n" + e.toString());
		}
	}
	
	/**
	 * Escape a name for the URL's query.
	 */
	private static String encode(String name)
	{
		StringBuffer sb = new StringBuffer();
		String hex = "0123456789ABCDEF";
		for(int i = 0; i < name.length(); i++)
		{
			char c = name.charAt(i);
			// Letters and digits pass unchanged. Any other character below 128 becomes % plus two
			// uppercase hex digits, so a space (32) becomes %20. Characters at 128 or above are
			// dropped.
			if((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9'))
				sb.append(c);
			else if(c < 128)
				sb.append('%').append(hex.charAt(c >> 4)).append(hex.charAt(c & 15));
		}
		return sb.toString();
	}
}
