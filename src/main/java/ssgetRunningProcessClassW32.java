import oracle.sysman.oii.oiil.OiilNativeException;
import oracle.sysman.oii.oiix.OiixPlatform;

public class ssgetRunningProcessClassW32 {

/**
 * This is a static block of code that runs before an instance of this class is created.
 * It is used to initialise the library implementation of this class.
 */
 static {

        // The 32-bit library is the default; platforms 233 and 208 load the 64-bit one instead.
        String sDllName = "Win32RunProcesses.dll";
        if(OiixPlatform.getCurrentPlatform() == 233  ||
                 OiixPlatform.getCurrentPlatform() == 208) {
             sDllName ="Win64RunProcesses.dll";
        }
	// The directory property is joined directly to the name, so it must end with a path separator;
	// System.load needs an absolute path.
	String toLoad = System.getProperty("oracle.installer.NatLibDir") + sDllName;
	System.out.println("Dll to load is " + toLoad);

        System.load (toLoad);

        // psapi.dll is loaded second, from the same directory.
        toLoad = System.getProperty("oracle.installer.NatLibDir") + "psapi.dll";
        System.out.println("Loading psapi.dll from "+ toLoad);
        System.load (toLoad);
    }
/************************************************************************
* Win32RunProcesses native library - interface point 1 of 1.            *
* For win32, the running process query uses a dll that encapsulates     *
* retrieving the open files on the machine.                             *
************************************************************************/

public static native String[] ssgetRunningProcessW32(String[] ffileNames, String haltonerr) throws OiilNativeException;
}
