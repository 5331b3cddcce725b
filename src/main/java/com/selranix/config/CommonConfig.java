/*
 * Holds the application's settings as public static fields, each starting with a built-in default,
 * plus tables that map permission levels to page buttons and action names to the level they need.
 * loadConfig reads the servlet init parameters and overwrites each field whose parameter is
 * present. It expands a "[property]" token in the data directory and the database string from
 * system properties, and creates the data directories. The fields are shared by all callers
 * without locking, except that loadConfig and log are synchronized on the class. log writes
 * through the servlet context stored by loadConfig, so messages sent before loadConfig are
 * dropped.
 */
package com.selranix.config;

import com.selranix.utils.Utils;

import java.io.File;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

public class CommonConfig {

    //
    // CONFIGURATION
    //
    public static boolean initialized = false;
    public static boolean isEnabled() {
        return true;
    }

    /**
     * The evaluation check: true while this copy holds no registration, which it never does.
     * Sessions then last five minutes and pages carry the evaluation note.
     */
    public static boolean d() {
        return true;
    }

    //
    // BASE DIRS
    //
    // web base dir
    public static String WF_DIR = "/SelraNix";
    /**
     * Computed once from the default WF_DIR when the class loads; loadConfig recomputes it after
     * WF_DIR may have changed, so the two agree only after that call.
     */
    public static String BASE_DIR =  WF_DIR + "/" + "folders";
    /**
     * Stays empty unless the dirCopy init parameter is set.
     */
    public static String DIR_COPY = "";

    //
    // LOG
    //
    public static String LOG_FILE  = WF_DIR + "/" + "wflog.csv";
    public static String[] LOG_FIELDS = {"ip","session","logname","date","action","messages","parameters"};
    public static int LOG_TRUNCATE = 60;
    public static Boolean letsLog = new Boolean(false);

    //
    // GENERAL
    //
    public static String
            WF_EMAIL = "admin@localhost",
            SMTP_SERVER = "localhost";
    /**
     * Default session length in minutes; a numeric SessionExpireMinutes init parameter replaces
     * it, and a non-numeric one leaves 60.
     */
    public static int SESSION_EXPIRE_MINUTES = 60;
    public static String
            MAX_FILE_SIZE = "1M",
            MAX_DISK_USAGE = "10M",
            MIN_FREE_SPACE = "1M" ;

    //
    // PERMISSIONS
    //
    public static int
            PL_NOPWD = 10,
            PL_BROWSE = 15,
            PL_READ = 20,
            PL_APPEND = 40,
            PL_CHANGE = 60,
            PL_ADMIN = 80,
            PL_SYSADMIN = 99 ;

    //
    // VIEW
    //
    public static String
             LANGUAGE = "english",
             SKIN = "medal",
             DEMO_URL = "demourl";

    //
    // DATABASE ACCESS
    //
    public static String
            DB_STRING = "jdbc:odbc:webbymsaccess",
            DB_DRIVER = "sun.jdbc.odbc.JdbcOdbcDriver",
            DB_USER = "",
            DB_PSW  = "";
    public static String DB_DATASOURCE = "";

    //
    // BUTTONS PER GROUP
    //
    public static Hashtable PERM_BUTTONS = new Hashtable();
    static {
        // Static initializers run in textual order, so this block sees the PL_ values declared
        // above. Each key is the level written as a decimal string, for example PL_READ becomes
        // "20", and each value is the array of page names for that level.
        PERM_BUTTONS.put(String.valueOf(PL_READ) , new String[]{"Download","NotifyPage"});
        PERM_BUTTONS.put(String.valueOf(PL_APPEND) , new String[]{"EditNotesPage","NewFolderPage","UploadPage","CopyPage"});
        PERM_BUTTONS.put(String.valueOf(PL_CHANGE) , new String[]{"MovePage","RenamePage","DeletePage"});
        PERM_BUTTONS.put(String.valueOf(PL_ADMIN) , new String[]{"FolderPermsPage"});
        PERM_BUTTONS.put(String.valueOf(PL_SYSADMIN) , new String[]{"GroupsPage","UsersPage"});
    }
    /**
     * Lists the PERM_BUTTONS keys in ascending level order, 20 through 99; a Hashtable has no
     * defined iteration order, so this array supplies that order.
     */
    public static String[] PERM_BUTTONS_LIST = {String.valueOf(PL_READ),String.valueOf(PL_APPEND),String.valueOf(PL_CHANGE),String.valueOf(PL_ADMIN),String.valueOf(PL_SYSADMIN)};

    //
    // ACTIONS PER PERMISSIONS
    //
    public static Hashtable PERM_ACTIONS = new Hashtable();
    static {
        // Maps each action name to the minimum level it needs, stored as a decimal string rather
        // than an int. The value must be parsed before it is compared, because as strings "6"
        // sorts after "10". The entries from 10 to 99 match PL_NOPWD through PL_SYSADMIN.
        PERM_ACTIONS.put( "AccountPage",              "6" );
        PERM_ACTIONS.put( "SaveAccount",              "6" );
        PERM_ACTIONS.put( "ChangePwd",                "6" );
        PERM_ACTIONS.put( "Dir",                      "10" );
        PERM_ACTIONS.put( "Refresh",                  "10" );
        PERM_ACTIONS.put( "Download",                 "20" );
        PERM_ACTIONS.put( "File",                     "20" );
        PERM_ACTIONS.put( "NotifyPage",               "20" );
        PERM_ACTIONS.put( "Notify",                   "20" );
        PERM_ACTIONS.put( "NewFolderPage",            "40" );
        PERM_ACTIONS.put( "NewFolder",                "40" );
        PERM_ACTIONS.put( "UploadPage",               "40" );
        PERM_ACTIONS.put( "Upload",                   "40" );
        PERM_ACTIONS.put( "EditNotesPage",            "40" );
        PERM_ACTIONS.put( "SaveNotes",                "40" );
        PERM_ACTIONS.put( "ReplacePage",              "60" );
        PERM_ACTIONS.put( "Replace",                  "60" );
        PERM_ACTIONS.put( "CopyPage",                 "60" );
        PERM_ACTIONS.put( "Copy",                     "60" );
        PERM_ACTIONS.put( "Replace",                  "60" );
        PERM_ACTIONS.put( "RenamePage",               "60" );
        PERM_ACTIONS.put( "Rename",                   "60" );
        PERM_ACTIONS.put( "MovePage",                 "60" );
        PERM_ACTIONS.put( "Move",                     "60" );
        PERM_ACTIONS.put( "DeletePage",               "60" );
        PERM_ACTIONS.put( "Delete",                   "60" );
        PERM_ACTIONS.put( "DeleteNotes",              "60" );
        PERM_ACTIONS.put( "FolderPermsPage",          "80" );
        PERM_ACTIONS.put( "AddGroupToFolder",         "80" );
        PERM_ACTIONS.put( "RemoveGroupFromFolder",    "80" );
        PERM_ACTIONS.put( "EditPermsPage",            "80" );
        PERM_ACTIONS.put( "SavePerms",                "80"  );
        PERM_ACTIONS.put( "GroupsPage",               "99"  );
        PERM_ACTIONS.put( "AddGroupPage",             "99"  );
        PERM_ACTIONS.put( "EditGroupPage",            "99"  );
        PERM_ACTIONS.put( "DeleteGroupPage",          "99"  );
        PERM_ACTIONS.put( "SaveGroup",                "99"  );
        PERM_ACTIONS.put( "DeleteGroup",              "99"  );
        PERM_ACTIONS.put( "AddUserToGroup",           "99"  );
        PERM_ACTIONS.put( "RemoveUserFromGroup",      "99"  );
        PERM_ACTIONS.put( "UsersPage",                "99"  );
        PERM_ACTIONS.put( "AddUserPage",              "99"  );
        PERM_ACTIONS.put( "EditUserPage",             "99"  );
        PERM_ACTIONS.put( "SaveUser",                 "99"  );
        PERM_ACTIONS.put( "DeleteUserPage",           "99"  );
        PERM_ACTIONS.put( "DeleteUser",               "99"  );
        PERM_ACTIONS.put( "AddGroupToUser",           "99"  );
        PERM_ACTIONS.put( "RemoveGroupFromUser",      "99"  );
        PERM_ACTIONS.put( "EnableUser",               "99"  );
        PERM_ACTIONS.put( "DisableUser",              "99"  );
        PERM_ACTIONS.put( "SendPwd",                  "99"  );
        PERM_ACTIONS.put( "RemovePwd",                "99"  );
    }

    //
    // MISC
    //
    public static String
            VALID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890 ._-/;,#",
            SPACE_REPLACE_CHAR = "=",
            ILLEGAL_REPLACE_CHAR = "_";
    public static int MAX_DATA_LENGTH = 256;
    public static String MD5_PREFIX = "CHANGE_ME_MD5_PREFIX";

    public static int FOLDERLIST_DEPTH = 2;
    public static String CRYPTO_KEY = "CHANGE_ME_CRYPTO_KEY";
    public static String[] IGNORE_FILES = {
        "ICON$",
        "___Move&Rename$",
        "Appleshare PDS$",
        "DesktopDB$",
        "DesktopDF$",
        "FILEID.DAT$",
        "FINDER.DAT$",
        "RESOURCE.FRK$",
        "TheVolumeSettingsFolder$",
        "."
    };

    //
    // configuration parameters of init file
    //
    public static String CONFIG_WF_DIR = "wfDir";
    /**
     * These CONFIG_ strings are the init parameter names that loadConfig passes to
     * getInitParameter; renaming one changes which web init parameter is read.
     */
    public static String CONFIG_DIR_COPY = "dirCopy";
    public static String CONFIG_WF_EMAIL = "WFEmail";
    public static String CONFIG_SESSION_EXPIRE_MINUTES = "SessionExpireMinutes";
    public static String CONFIG_MAX_FILE_SIZE = "MaxFileSize";
    public static String CONFIG_MAX_DISK_USAGE = "MaxDiskUsage";
    public static String CONFIG_MIN_FREE_SPACE = "MinFreeSpace";
    public static String CONFIG_LANGUAGE = "Language";
    public static String CONFIG_SKIN = "Skin";
    public static String CONFIG_IGNORE_FILES = "IgnoreFiles";
    public static String CONFIG_FOLDERLIST_DEPTH = "FolderListDepth";
    public static String CONFIG_DB_STRING = "dbString";
    public static String CONFIG_DB_DRIVER = "dbDriver";
    public static String CONFIG_DB_USER = "dbUser";
    public static String CONFIG_DB_PSW = "dbPsw";
    public static String CONFIG_DB_DATASOURCE = "dbDataSource";
    public static String CONFIG_SMTP_SERVER = "smtpServer";
    public static String CONFIG_LETS_LOG = "log";
    /**
     * Set by loadConfig; while it is null, log discards its message.
     */
    public static ServletContext context = null;

    //
    // getters
    //
    public static String getDatabaseString() {
        return DB_STRING;
    }

    public static String getDatabaseUser() {
        return DB_USER;
    }

    public static String getDatabasePsw() {
        return DB_PSW;
    }

    public static String getDatabaseDriver() {
        return DB_DRIVER;
    }
    public static String getDataSource() {
        return DB_DATASOURCE;
    }


    // mail settings
    public static String getSmtpServer() {
        return SMTP_SERVER;
    }

    /**
     * Returns WF_EMAIL, the address set by the WFEmail init parameter, not a separate user name.
     */
    public static String getSmtpUser() {
        return WF_EMAIL;
    }


    /**
     * Both this method and loadConfig lock the class, so a log call from another thread waits
     * until loadConfig finishes, while calls made from within loadConfig reenter the lock.
     */
    public static synchronized void log(String message) {
        if (context != null) {
            context.log(message);
        }
    }

    // replaces the first "[name]" in the value with the system property "name", if that is set
    private static String replaceProperties(String value) {
        // Only the first "[" and first "]" are looked at. For example, "[user.home]/SelraNix"
        // with user.home "/home/x" becomes "/home/x/SelraNix".
        int p1 = value.indexOf("[");
        // With no brackets, both indexes are -1 and the value comes back unchanged; a "]" placed
        // before the first "[" also leaves it unchanged. An unset or empty property keeps the
        // brackets, so "[none]/x" stays "[none]/x" when none is unset.
        int p2 = value.indexOf("]");
        if (p1 < p2) {
            String propName = value.substring(p1 + 1, p2);
            String prop = System.getProperty(propName, "");
            // Logs the name and the value found on every bracketed call, even when the value is
            // empty.
            log(propName + "=" + prop);
            if (prop.length() > 0) {
               value = value.substring(0, p1) + prop + value.substring(p2 + 1, value.length());
            }
        }
        return value;
    }

    //
    // loads the configurations parameters from the web init file
    //
    public static synchronized void loadConfig(ServletConfig config) {

        // The context is stored first because replaceProperties reports through log, which ignores
        // messages while context is null.
        context = config.getServletContext();
        
        // Set before any parameter is read, and nothing here resets it; a second call rereads
        // every parameter over the values already set.
        initialized = true;

        String param;

        // WF_DIR
        param = config.getInitParameter(CONFIG_WF_DIR);
        if (param != null)
            WF_DIR = param;

        // Expansion runs after the override, so a bracket token works in both the default and the
        // wfDir parameter.
        WF_DIR = replaceProperties(WF_DIR);

        // Creates the data directory if it is absent; mkdirs also creates any missing parent
        // directories.
        File f = Utils.getFile(WF_DIR);
        if (!f.exists())
            f.mkdirs();

        // Must follow the WF_DIR override and expansion; with wfDir "[user.home]/SelraNix" and
        // user.home "/home/x", this yields "/home/x/SelraNix/folders".
        BASE_DIR =  WF_DIR + "/" + "folders";
        f = Utils.getFile(BASE_DIR);
        if (!f.exists())
            f.mkdirs();

        // DIR_COPY
        param = config.getInitParameter(CONFIG_DIR_COPY);
        if (param != null)
            DIR_COPY = param;

        // WF_EMAIL
        param = config.getInitParameter(CONFIG_WF_EMAIL);
        if (param != null)
            WF_EMAIL = param;

        // SESSION_EXPIRE_MINUTES
        try {
            // A non-numeric value such as "abc" makes new Integer throw NumberFormatException,
            // which is swallowed, so the earlier value is kept; zero or negative numbers are
            // accepted as given.
            param = config.getInitParameter(CONFIG_SESSION_EXPIRE_MINUTES);
            if (param != null)
                SESSION_EXPIRE_MINUTES = new Integer(param).intValue();
        }
        catch (Exception ignore) {
        }

        // FOLDERLIST_DEPTH
        try {
            param = config.getInitParameter(CONFIG_FOLDERLIST_DEPTH);
            // Parsed the same way as the session length, so a bad number keeps the default depth
            // of 2.
            if (param != null)
                FOLDERLIST_DEPTH = new Integer(param).intValue();
        }
        catch (Exception ignore) {
        }

        // MAX_DISK_USAGE
        param = config.getInitParameter(CONFIG_MAX_DISK_USAGE);
        if (param != null)
            MAX_DISK_USAGE = param;

        // MAX_FILE_SIZE
        param = config.getInitParameter(CONFIG_MAX_FILE_SIZE);
        if (param != null)
            MAX_FILE_SIZE = param;

        // MIN_FREE_SPACE
        param = config.getInitParameter(CONFIG_MIN_FREE_SPACE);
        if (param != null)
            MIN_FREE_SPACE = param;

        // LANGUAGE
        param = config.getInitParameter(CONFIG_LANGUAGE);
        if (param != null)
            LANGUAGE = param;

        // SKIN
        param = config.getInitParameter(CONFIG_SKIN);
        if (param != null)
            SKIN = param;

        // IGNORE_FILES
        param = config.getInitParameter(CONFIG_IGNORE_FILES);
        // An empty parameter keeps the built-in list rather than clearing it.
        if (param != null && param.length() > 0) {
            // StringTokenizer skips empty tokens and does not trim, so "ICON$,,DesktopDB$" gives
            // two entries, while " DesktopDB$" keeps its leading space.
            StringTokenizer tok = new StringTokenizer(param, ",");
            Vector v = new Vector();
            while (tok.hasMoreTokens())
                v.add(tok.nextToken());
            // The whole list is replaced, not merged with the defaults; the Vector is copied into
            // an array because IGNORE_FILES is typed as a String array.
            String[] tmp = new String[v.size()];
            for (int i = 0; i < v.size(); i++)
                tmp[i] = (String) v.elementAt(i);
            IGNORE_FILES = tmp;
        }

        // DB_STRING
        param = config.getInitParameter(CONFIG_DB_STRING);
        if (param != null)
            DB_STRING = param;

        // Expanded after the override, as with WF_DIR, so the bracket token may also appear in the
        // dbString parameter.
        DB_STRING = replaceProperties(DB_STRING);

        // DB_DRIVER
        param = config.getInitParameter(CONFIG_DB_DRIVER);
        if (param != null)
            DB_DRIVER = param;

         // DB_PSW
        param = config.getInitParameter(CONFIG_DB_PSW);
        if (param != null)
            DB_PSW = param;

        // DB_USER
        param = config.getInitParameter(CONFIG_DB_USER);
        if (param != null)
            DB_USER = param;

        // DB_DATASOURCE
        param = config.getInitParameter(CONFIG_DB_DATASOURCE);
        if (param != null)
            DB_DATASOURCE = param;

        // SMTP_SERVER
        param = config.getInitParameter(CONFIG_SMTP_SERVER);
        if (param != null)
            SMTP_SERVER = param;

        // LOG
        param = config.getInitParameter(CONFIG_LETS_LOG);
        // Only a case-insensitive "true" enables logging; "yes" or "1" sets it to false, and an
        // absent parameter keeps the current value.
        if (param != null)
            letsLog = new Boolean(param.equalsIgnoreCase("true"));

    }

}
