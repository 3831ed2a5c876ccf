/*
 * Empty JUnit 3 test case for the manager package; it defines no test methods.
 */
package com.veltevex.cloudprint.manager;

import junit.framework.TestCase;

public class CloudPrintManagerTest extends TestCase {
}
