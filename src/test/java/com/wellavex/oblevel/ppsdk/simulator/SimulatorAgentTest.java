/*
 * Tests SimulatorAgent.isSimulator, which takes a separator and then separated lists: package
 * names, emulator file paths, fallback paths for the package step, and launcher-app keywords. The
 * checks run in that order, and the first that matches returns its label, the separator and the
 * match; when nothing matches the result is empty. A null separator behaves as "&". Files that
 * really exist come from a temporary folder, and packages and launcher activities are installed
 * into the shadow package manager. The CPU-vendor test accepts any of four vendor names, and
 * expects only Intel or AMD to count as not a real phone.
 */
package com.wellavex.oblevel.ppsdk.simulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.wellavex.oblevel.ppsdk.start.AppLauncher;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SimulatorAgentTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private PackageManager packageManager;
    private String present;

    @Before
    public void launch() throws Exception
    {
        packageManager = AppLauncher.launch(new Intent(Intent.ACTION_MAIN)).get().getPackageManager();
        // An existing file named vbox86 serves as a path that is found; any "/absent" path is not.
        present = folder.newFile("vbox86").getPath();
    }

    @Test
    public void installedEmulatorPackagesAreFoundFirst()
    {
        PackageInfo bluestacks = new PackageInfo();
        bluestacks.packageName = "com.bluestacks.home";
        shadowOf(packageManager).installPackage(bluestacks);

        // An installed package is reported before the existing paths in the other arguments are
        // looked at; "com.absent" in the same list is skipped.
        assertEquals("PKG_NAMES&com.bluestacks.home",
                SimulatorAgent.isSimulator(null, "com.bluestacks.home&com.absent", present, present, null));
        assertEquals("PKG_NAMES,com.bluestacks.home",
                SimulatorAgent.isSimulator(",", "com.bluestacks.home", null, null, null));
    }

    @Test
    public void withoutPackagesThePackageStepFallsBackToItsPaths()
    {
        // With no listed package installed, the package step checks its fallback paths and reports
        // the first that exists under PKG_NAMES.
        assertEquals("PKG_NAMES&" + present, SimulatorAgent.isSimulator("&", "com.absent", "/absent", "/absent&" + present, null));
    }

    @Test
    public void thenEmulatorFilePathsAreChecked()
    {
        // The file-path list is checked next and wins under PATHS. No launcher app is installed,
        // so the "nox" keyword matches nothing anyway.
        assertEquals("PATHS&" + present, SimulatorAgent.isSimulator("&", "com.absent", present + "&/absent", "/absent", "nox"));
    }

    @Test
    public void thenLauncherAppsAreMatchedByKeyword()
    {
        ComponentName launcher = new ComponentName("com.nox.helper", "com.nox.helper.Main");
        shadowOf(packageManager).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(packageManager).addIntentFilterForActivity(launcher, filter);

        // A keyword found in a launcher app's package name reports that package under APPS.
        assertEquals("APPS&com.nox.helper", SimulatorAgent.isSimulator("&", "com.absent", "/absent", null, "nox&memu"));
        assertEquals("", SimulatorAgent.isSimulator("&", "com.absent", "/absent", null, "memu"));
        // All-null arguments find nothing, and the result is the empty string rather than null.
        assertEquals("", SimulatorAgent.isSimulator(null, null, null, null, null));
    }

    @Test
    public void cpuVendorDecidesWhetherThePhoneIsReal()
    {
        String vendor = SimulatorAgent.getCpuVendorInfo();

        assertTrue(vendor, Arrays.asList("Intel", "AMD", "Intel_x86", "ARM").contains(vendor));
        // Only the Intel and AMD vendors make checkIsNotRealPhone return true.
        assertEquals(vendor.equals("Intel") || vendor.equals("AMD"), SimulatorAgent.checkIsNotRealPhone());
        // Only checks that reading the full CPU info does not throw.
        SimulatorAgent.readFullCpuInfo();
    }
}
