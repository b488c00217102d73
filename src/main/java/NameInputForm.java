/*
 * Asks for a player name and starts the game with it. commandAction rejects a bad entry by
 * returning early, which leaves the form on screen; otherwise it drops its field and command and
 * passes the text to midlet.startGame.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class NameInputForm extends Form
    implements CommandListener
{

    public TextField nameField;
    public Command confirmCommand;
    public GameMIDlet midlet;

    public NameInputForm(GameMIDlet midlet, String s)
    {
        super(s);
        setCommandListener(this);
        this.midlet = midlet;
        // Holds up to 8 characters; constraint 0 accepts any text.
        nameField = new TextField("name", "", 8, 0);
        confirmCommand = new Command("confirm", 1, 1);
        append(nameField);
        addCommand(confirmCommand);
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        System.out.println("press");
        if(command == confirmCommand)
        {
            String s;
            // The text must be at most 6 characters and also pass the weighted check below. Three
            // CJK characters weigh 6 and pass; "ab" plus three weigh 8 and fail. Char 128 itself
            // weighs 1.
            if((s = nameField.getString()).length() > 6)
                return;
            // non-ASCII characters count double
            int i;
            i = 0;
            for(int j = 0; j < s.length(); j++)
                if(s.charAt(j) > 128)
                    i += 2;
                else
                    i++;

            if(i > 6)
                return;
            System.out.println("confirm");
            nameField = null;
            confirmCommand = null;
            midlet.startGame(s);
        }
    }
}
