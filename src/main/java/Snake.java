import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Mesh;

/**
 * Driving logic for snakes.
 */
public final class Snake extends Car
{
	public Camera camera = new Camera();

	private float[] cameraPosition = new float[3];
	private float yawAccum = 0.0f;

	int racePosition = 0;
	int frameIndex = 0;
	boolean lockLeft = false;
	boolean lockRight = false;

	private boolean[] sideFlags;

	public Snake(Mesh ref, Car otherCars[])
	{
		super(ref, otherCars);

		// Flags cover every entry of otherCars except the last, which is never tested here or in
		// drive. With one or no other cars, sideFlags stays null and the loops in drive never run.
		racePosition = otherCars.length;
		maxSteer = 5;
		baseSpeed = baseSpeed + 0.5f;
		targetSpeed = baseSpeed;
		steerStep = 1.0f;
		accelFactor = 0.0f;

		// one visibility flag per other car
		if (otherCars.length > 1) {
			sideFlags = new boolean[otherCars.length - 1];
			for (int i = 0; i < otherCars.length - 1; i++) {
				sideFlags[i] = true;
			}
		}
	}

	/**
	 * Update player car position, speed and heading according to
	 * user input. Update camera position. Update visibility
	 * flags of the other cars.
	 * @param input 0 - weapon, 1 - up, 2 - down, 3 - left, 4 - right.
	 * @param bumped true if player car hit another.
	 * @param bumpX X vector from another car after bump.
	 * @param bumpY Y vector from another car after bump.
	 * @param tunnel the type of enviroment in which the car situates.
	 */
	public final void drive(boolean input[], boolean bumped, float bumpX, float bumpY, int tunnel)
	{
		updateTimers();
		// Pressing a direction first clears steering in the opposite direction, so reversing is
		// immediate. With step 1 and limit 5, full lock takes five frames. Left is handled later,
		// so it wins when both are pressed.
		if (input[4]) {
			if (steerRate < 0.0f) {
				steerRate = 0.0f;
			}
			steerRate = steerRate + steerStep;
			if (steerRate > maxSteer) steerRate = maxSteer;

			// use "drifting" effect when steering
			drift = drift + driftStep;
			if (drift > maxDrift) {
				drift = maxDrift;
			}
		}
		if (input[3]) {
			if (steerRate > 0.0f) {
				steerRate = 0.0f;
			}
			steerRate = steerRate - steerStep;
			if (steerRate < -maxSteer) steerRate = -maxSteer;

			// use "drifting" effect when steering
			drift = drift + driftStep;
			if (drift > maxDrift) drift = maxDrift;
		}
		if (!input[3] && !input[4]) {
			steerRate = 0.0f;
			drift = drift - driftStep;
			if (drift < minDrift) drift = minDrift;
		}
		if (input[1]) {
			// With accelFactor 0, acceleration is (targetSpeed - speed) / (5 * targetSpeed). For
			// example, target 2 and speed 1 give 0.1.
			float acceleration = ((targetSpeed - speed) / ((5.0f - accelFactor) * targetSpeed));
			speed += acceleration;
		}
		if (input[2]) {
			speed -= decel;
		}
		if (input[0]) {
			activate();
		}
		if (speed > targetSpeed) {
			speed -= decel;
		}
		if (speed < minSpeed) {
			speed += accelFactor;
		}

		if (lockLeft && steerRate < 0.0f) {
			steerRate = 0.0f;
		}
		if (lockRight && steerRate > 0.0f) {
			steerRate = 0.0f;
		}

		heading += steerRate;
		// heading in degrees scaled to 500 steps per full rotation
		frameIndex =(int)(500 * heading / 360);

		sinHeading = (float)Math.sin(heading * Math.PI / 180);
		cosHeading = (float)Math.cos(heading * Math.PI / 180);

		if (!bumped) {
			mesh.translate(speed * sinHeading, speed * cosHeading, 0.0f);

			// make the camera follow the car
			camera.translate(speed * sinHeading, speed * cosHeading, 0.0f);
		} else {
			// The bump vector is normalised, so speed is scaled by the cosine of the angle between
			// heading and bump direction. A bump from straight ahead makes speed negative.
			float vectorLength = (float)Math.sqrt(bumpX * bumpX + bumpY * bumpY);
			speed = speed * (bumpX * sinHeading + bumpY * cosHeading) / vectorLength;
			// move along the bump vector

			float deltaX = speed * bumpX / vectorLength;
			float deltaY = speed * bumpY / vectorLength;

			mesh.translate(deltaX, deltaY, 0.0f);
			camera.translate(deltaX, deltaY, 0.0f);
		}

		camera.getTranslation(cameraPosition);
		mesh.getTranslation(position);

		float cameraDistance = 20.0f;
		// The camera target is 20 units behind the car along its heading.
		float targetX = position[0] - cameraDistance * sinHeading;
		float targetY = position[1] - cameraDistance * cosHeading;

		mesh.preRotate(-steerRate, 0.0f, 0.0f, 1.0f);
		yawAccum += (steerRate * 0.0f / 360.0f);
		camera.preRotate(-steerRate, 0.0f, 0.0f, 1.0f);
		// ease the camera toward its target behind the car, snap when close
		double targetDistance =
			Math.sqrt((targetX - cameraPosition[0]) * (targetX - cameraPosition[0]) +
				(targetY - cameraPosition[1]) * (targetY - cameraPosition[1]));
		if (targetDistance > 0.25) {
			// The camera closes 1/drift of the gap each frame, so a larger drift makes it lag
			// more. Within 0.25 units it snaps to the target and resets its height to 5.
			camera.translate((targetX - cameraPosition[0]) / drift, (targetY - cameraPosition[1]) / drift, 0.0f);
		} else {
			camera.setTranslation(targetX, targetY, 5.0f);
		}

		// show the "burning rubber" effect for certain conditions of car
		if (((timers[0] < maxTimer) || (tunnel == 2)) && (speed > 0.8f * baseSpeed)) {
			float sideOffset = 0.0f;
			for (int i = 0; i < smokeCount; i++) {
				smokeMeshes[i].setRenderingEnable(true);
				smokeMeshes[i].setScale(0.2f, 1.0f + speed / (2.0f * baseSpeed), 1.0f);
				sideOffset = -2.0f + 4.0f * random.nextFloat();
				smokeMeshes[i].setTranslation(position[0] + sideOffset * cosHeading,
					position[1] - sideOffset * sinHeading, 2.0f * random.nextFloat());
				smokeMeshes[i].setOrientation(-heading, 0.0f, 0.0f, 1.0f);
			}
		} else {
			for (int i = 0; i < smokeCount; i++) {
				smokeMeshes[i].setRenderingEnable(false);
			}
		}

		// this determines which other cars are in front of the snake

		// base line of the car (where is the point from which the car starts to see)
		float baseX = position[0] + cosHeading;
		float baseY = position[1] - sinHeading;
		// these are coefficients for straight-line equation of line through the base point and the car position
		float coeffA = baseY - position[1];
		float coeffB = position[0] - baseX;
		float coeffC = position[1] * baseX - position[0] * baseY;

		float distance;
		// The base point lies one unit from the car, perpendicular to its heading, so the line
		// runs across the car. A positive value means the other car is behind that line.
		for (int i = 0; i < otherCars.length - 1; i++) {
			if (!otherCars[i].visible) {
				sideFlags[i] = false;
			} else {
				// simple range formula
				distance = (float)Math.sqrt((otherCars[i].position[0] - position[0]) *
					(otherCars[i].position[0] - position[0]) + (otherCars[i].position[1] - position[1]) * (otherCars[i].position[1] - position[1]));

				// Cars 50 or more units away keep their previous flag.
				if (distance < 50.0f) {
					// if point belongs to the right of straight line
					if ((coeffA * otherCars[i].position[0]) + (coeffB * otherCars[i].position[1]) + coeffC > 0.0f) {
						if (sideFlags[i]) {
							sideFlags[i] = false;
						}
					} else {           // point belongs to the left side, car is not behind
						if (!sideFlags[i]) {
							sideFlags[i] = true;
						}
					}
				}
			}
		}

		racePosition = otherCars.length;
		for (int j = 0; j < otherCars.length - 1; j++) {
			if (!sideFlags[j]) {
				racePosition -= 1;
			}
		}
	}
}
