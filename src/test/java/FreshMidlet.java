/** Run by OptionsTest in a new JVM: starts the MIDlet on the file record store and prints the options it loaded. */
public class FreshMidlet {
    public static void main(String[] args) {
        Phone.start("file");
        System.out.println("flags=" + GameScreen.flags[0] + "," + GameScreen.flags[1]);
        System.exit(0);
    }
}
