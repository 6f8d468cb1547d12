/*
 * Checks that CityConstants.getCenter gives the middle of MASHHAD's box, to within 1e-9.
 */
package com.garmeria.common;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;

public class CityConstantsTest {

    @Test
    public void centreIsTheMiddleOfTheCitysBox() {
        assertArrayEquals(new double[] {36.315, 59.57}, CityConstants.getCenter(CityConstants.MASHHAD), 1e-9);
    }
}
