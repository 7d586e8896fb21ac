/*
 * Keeps an ordered list of TestCase objects, the name of the active one and a dirty flag. Name
 * lookup ignores case and returns the first match, and the active test case is looked up by name
 * on each call. Removing or renaming a test case can therefore leave no active one.
 * createDefaultTestCase relies on TestCase.Builder adding itself to the list when constructed.
 */
package de.dorrevia.mtext.tonic.testcase;

import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TestCases
{
    /**
     * Orders null last, the default-named test case first, the rest by case-sensitive compareTo.
     * Example: "b", "testcase", "a" sort to "testcase", "a", "b". Names must be non-null when both
     * test cases are present.
     */
    public static class TestCaseSorter implements Comparator<TestCase>
    {
        @Override
        public int compare(TestCase o1, TestCase o2)
        {
            String defaultTestCaseName = getDefaultTestCaseName();

            if( o1 != null)
            {
                if( o2 != null)
                {
                    String name1 = o1.getName();
                    String name2 = o2.getName();

                    if( name1.equals(defaultTestCaseName))
                    {
                        return name2.equals(defaultTestCaseName) ? 0 : -1;
                    }

                    if( name2.equals(defaultTestCaseName))
                    {
                        return 1;
                    }

                    return name1.compareTo(name2);
                }
                else
                {
                    return -1;
                }
            }
            else
            {
                return o2 == null ? 0 : 1;
            }
        }
    }
    /**
     * The same literal as TestCase.DEFAULT_TEST_CASE_NAME.
     */
    private static final String TESTCASES_NAME = "testcase";

    public static class Builder extends de.dorrevia.mtext.tonic.utils.shared.builder.Builder<TestCases>
    {
        @Override
        protected TestCases createInstance()
        {
            return new TestCases();
        }

        public Builder setActiveTestCaseName(String testCaseName)
        {
            getBuiltInstance().mActiveTestCaseName = testCaseName;
            return this;
        }
    }

    private List<TestCase>      mTestCases = new ArrayList<TestCase>();
    private String              mActiveTestCaseName;
    private boolean mDirty;

    public void createDefaultTestCase()
    {
        // Constructing the builder already adds the new test case to mTestCases.
        TestCase.Builder builder = new TestCase.Builder(this);
        builder.setName(getDefaultTestCaseName());

        TestCase testCase = builder.getBuiltInstance();

        // The new default test case also becomes the active one.
        mActiveTestCaseName = testCase.getName();
    }

    public static String getDefaultTestCaseName()
    {
       return TESTCASES_NAME;
    }

    public TestCase getDefaultTestCase()
    {
        String defaultTestCaseName = getDefaultTestCaseName();
        return getTestCase(defaultTestCaseName);
    }

    public Iterable<TestCase> getTestCases()
    {
        return mTestCases == null ? Collections.<TestCase>emptyList() : mTestCases;
    }

    @Attribute(name = "activeTestCase")
    public String getActiveTestCaseName()
    {
        return mActiveTestCaseName;
    }

    public TestCase getActiveTestCase()
    {
        return getTestCase(mActiveTestCaseName);
    }

    public TestCase getTestCase(String name)
    {
        if(name == null)
        {
            return null;
        }

        for (TestCase tc : mTestCases)
        {
            // A test case with a null name never matches.
            if( name.equalsIgnoreCase(tc.getName()))
            {
                return tc;
            }
        }

        return null;
    }

    /**
     * Switches the active name to the new test case. If the current test case needs data binding,
     * the new one is set to need it as well. A null argument or the current test case itself
     * changes nothing, and the argument is returned as given.
     */
    public TestCase activateTestCase(TestCase newTestCase)
    {
        TestCase currentTestCase = getActiveTestCase();

        if( newTestCase != null)
        {
            // TestCase does not override equals, so this compares identity.
            if( !newTestCase.equals(currentTestCase))
            {
                if( currentTestCase != null && currentTestCase.isNeedExecuteDataBinding())
                {
                    newTestCase.setNeedExecuteDataBinding( true);
                }

                mActiveTestCaseName = newTestCase.getName();
            }
        }

        return newTestCase;
    }

    public int size()
    {
        return mTestCases == null ? 0 : mTestCases.size();
    }

    public TestCase get(int index)
    {
        // An index out of range throws IndexOutOfBoundsException from ArrayList.
        return mTestCases == null ? null : mTestCases.get(index);
    }

    public void addTestCase(TestCase testCase)
    {
        mTestCases.add(testCase);
    }

    public boolean isDirty()
    {
        return mDirty;
    }

    public void setDirty(boolean dirty)
    {
        mDirty = dirty;
    }

    public int indexOf(TestCase testCase)
    {
        return mTestCases.indexOf(testCase);
    }

    public void remove(TestCase testCase)
    {
        // The active name is left as it is, so it may now match no test case.
        mTestCases.remove(testCase);
    }

    public void setActiveTestCaseName(String name)
    {
        mActiveTestCaseName = name;
    }

    public List<TestCase> getItems()
    {
        // Returns a copy, so changes to it leave this list untouched.
        return new ArrayList<TestCase>(mTestCases);
    }
}
