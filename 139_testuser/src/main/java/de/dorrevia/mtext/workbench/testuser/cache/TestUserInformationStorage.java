/*
 * Caches one TestUserInformation object per test user as an XML file in the "TestUserCache" folder
 * under the plugin's state location. Each file name encodes the user's GUID and server id.
 * writeTestUserInfo, loadTestUserInfo and removeTestUserFile find a file by rebuilding its name
 * with generateFileName. readTestUserInfo recovers the users only from the names of the files
 * present, through parseFileName. JAXB writes and reads the file contents, and its errors are
 * logged rather than thrown.
 */
package de.dorrevia.mtext.workbench.testuser.cache;

import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.testuser.TestUserPlugin;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.Unmarshaller;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IPath;

public class TestUserInformationStorage {

    public static final String TESTUSER_INDEX_DIRECTORY = "TestUserCache";

    /**
     * Resolves the cache folder without creating it. If the plugin cannot give a state location,
     * the error is logged and null is returned.
     */
    static IPath getTestDir() {
        IPath dir = null;
        try {
            IPath stateLocation = TestUserPlugin.getDefault().getStateLocation();
            dir = stateLocation.append(TESTUSER_INDEX_DIRECTORY);
        }
        catch (IllegalStateException e) {
            CommonPlugin.logError(TestUserFileInfo.class, e.getLocalizedMessage(), e);
        }
        return dir;
    }

    public static TestUserInformation loadTestUserInfo(TestUserFileInfo user) throws IOException {
        // Returns null when no file exists for the user. A file that exists but cannot be
        // unmarshalled also yields null, through loadUserInfo.
        IPath testDir = getTestDir().append(generateFileName(user));
        File file = testDir.toFile();
        if (file.exists()) {
            return loadUserInfo(file);
        }

        return null;
    }

    public static void writeTestUserInfo(TestUserInformation userInfo, TestUserFileInfo info) throws IOException {
        IPath testDir = getTestDir();
        File dirFile = testDir.toFile();
        // The folder is created on the first write, since the file below is created inside it.
        if (!dirFile.exists()) {
            dirFile.mkdir();
        }
        File file = testDir.append(generateFileName(info)).toFile();
        if (!file.exists()) {
            file.createNewFile();
        }

        try {
            JAXBContext jc = JAXBContext.newInstance(TestUserInformation.class);
            Marshaller marshaller = jc.createMarshaller();
            // Overwrites any earlier contents for the same user. A JAXB failure is only logged, so
            // the caller cannot tell that nothing was written.
            marshaller.marshal(userInfo, file);
        }
        catch (JAXBException e) {
            CommonPlugin.logError(e.getClass(), e.getMessage(), e);
        }
    }

    private static TestUserInformation loadUserInfo(File file) {
        try {
            JAXBContext jc = JAXBContext.newInstance(TestUserInformation.class);
            Unmarshaller unmarshaller = jc.createUnmarshaller();

            if (!file.exists()) {

                return null;
            }
            return (TestUserInformation) unmarshaller.unmarshal(file);
        }
        catch (JAXBException e) {
            CommonPlugin.logError(e.getClass(), e.getMessage(), e);
            return null;
        }

    }

    /**
     * Builds the name by writing, through an ObjectOutputStream, the GUID's length as an int, then
     * its characters, then the same for the server id, and Base64-encoding the bytes. For GUID
     * "ab" and server "s1" the data after the stream header is 2, "ab", 2, "s1". The length
     * prefixes keep pairs such as "ab"/"c" and "a"/"bc" apart.
     */
    private static String generateFileName(TestUserFileInfo info) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);

        objectOutputStream.writeInt(info.mGuid.length());
        objectOutputStream.writeBytes(info.mGuid);
        objectOutputStream.writeInt(info.mServerId.length());
        objectOutputStream.writeBytes(info.mServerId);

        objectOutputStream.flush();
        // '/' is swapped for '-' because it would act as a path separator in a file name, and any
        // line breaks from the encoder are removed. parseFileName reverses the swap before
        // decoding.
        return de.dorrevia.mtext.util.Base64.encode(byteArrayOutputStream.toByteArray()).replace('/', '-')
                .replaceAll("(\\r|\\n)", "");
    }

    /**
     * Reverses generateFileName by reading each length prefix, then that many bytes as a string. A
     * name whose data cannot be read as such a stream gives null, which readTestUserInfo treats as
     * a file to skip.
     */
    private static TestUserFileInfo parseFileName(String name) {
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(de.dorrevia.mtext.util.Base64.decode(name
                .replace('-', '/')));

        try {
            ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream);
            int length = objectInputStream.readInt();
            byte[] buf = new byte[length];
            objectInputStream.read(buf, 0, length);
            String guid = new String(buf, "UTF-8");
            length = objectInputStream.readInt();
            buf = new byte[length];
            objectInputStream.read(buf, 0, length);
            String serverId = new String(buf, "UTF-8");

            // The server id is passed first, then the GUID.
            TestUserFileInfo result = new TestUserFileInfo(serverId, guid);
            return result;
        }
        catch (IOException e) {

            return null;
        }

    }

    /**
     * Scant die Testuser-Files nach TestUserFileInfo; Testuserfiles, die keine gültige Datei beinhalten, werden
     * übergegangen
     * 
     * @return die Liste mit TestUserFileInfo aller Testuserfiles im filesystem
     */
    public static List<TestUserFileInfo> readTestUserInfo() {
        IPath testDir = getTestDir();
        File dir = testDir.toFile();
        List<TestUserFileInfo> list = new ArrayList<TestUserFileInfo>();
        if (dir.exists()) {

            // Only the file names are used here; the XML contents are not read.
            for (File file : dir.listFiles()) {
                TestUserFileInfo user = parseFileName(file.getName());
                if (user != null) {
                    list.add(user);
                }
            }
            return list;
        }
        else {
            return list;
        }
    }

    public static void removeTestUserFile(TestUserFileInfo cachedInfo) throws IOException {
        IPath testDir = getTestDir();
        File file = testDir.append(generateFileName(cachedInfo)).toFile();
        // The result of delete is ignored, so a missing file is not reported as an error.
        file.delete();
    }

}
