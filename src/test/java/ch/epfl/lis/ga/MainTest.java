/*
 * Checks the demo program: a full run of Main.test must return at least 0.95, and the demo score
 * is the fraction of bits matching a target fixed by the seed.
 */
package ch.epfl.lis.ga;

import static org.junit.jupiter.api.Assertions.*;

import ch.epfl.lis.ga.binary.Chromosome;

import org.apache.commons.math3.random.MersenneTwister;
import org.junit.jupiter.api.Test;

public class MainTest {

	@Test
	public void demoRunReachesTheTarget() throws Exception{
		assertTrue(Main.test() >= 0.95);
	}

	@Test
	public void fitnessIsTheFractionOfMatchingBitsAndTheSeedFixesTheTarget(){
		MyFitnessFunction f = new MyFitnessFunction(100, new MersenneTwister(7));
		MyFitnessFunction same = new MyFitnessFunction(100, new MersenneTwister(7));
		assertEquals(f.target_.toString(), same.target_.toString());
		assertEquals(1.0, f.f(null, f.target_));

		Chromosome c = f.target_.copy();
		// Flipping 25 of the 100 bits leaves 75 matching, so the score is 75 / 100 = 0.75.
		c.flip(0, 25);
		assertEquals(0.75, f.f(null, c));
	}
}
