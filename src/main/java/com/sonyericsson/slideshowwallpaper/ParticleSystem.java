/*
 * Static state steers a head point toward a movable target and emits a trail of particles around
 * it. init must run before update or setCenter, because it allocates the shared vectors and the
 * particle pool and starts heading at zero. Each update turns the heading toward the target, moves
 * the head one radius, and sets collided once the head is close. It then places particles[0] near
 * the head, respawns pool slots in ring order and drifts the rest. setCenter picks a new target
 * and clears collided.
 */
package com.sonyericsson.slideshowwallpaper;

public final class ParticleSystem {
    public static ParticleSystem[] particles;
    private static Vector2 step;
    private static Vector2 direction;
    public static Vector2 headPosition;
    private static Vector2 target;
    public static Vector2 heading;

    private Vector2 vel = new Vector2();
    protected float posX;
    protected float posY;
    protected float life;

    public static boolean collided;

    private static int counter;
    
    public static void init(int capacity, int x, int y) {
        step = new Vector2();
        direction = new Vector2();
        headPosition = new Vector2();
        target = new Vector2();
        heading = new Vector2();
        headPosition.x = target.x = x;
        headPosition.y = target.y = y;
        counter = 0;
        particles = new ParticleSystem[capacity];
        for (int i=0; i < particles.length; ++i) {
            particles[i] = new ParticleSystem();
        }

        step.x = 0;
        step.y = 0;
    }
    
    private ParticleSystem() {
        
    }
    
    public static void update() {
        direction.x = target.x - headPosition.x;
        direction.y = target.y - headPosition.y;
        direction.normalize();
        // The heading scaled by radius is added to the unit direction scaled by speed, and the
        // normalized sum becomes the new heading, so the path curves toward the target gradually
        // instead of snapping.
        step.x = heading.x * ScreenConfig.radius;
        step.y = heading.y * ScreenConfig.radius;
        direction.x *= ScreenConfig.speed;
        direction.y *= ScreenConfig.speed;
        step.add(direction);
        step.normalize();
        heading.x = step.x;
        heading.y = step.y;
        step.x *= ScreenConfig.radius;
        step.y *= ScreenConfig.radius;
        headPosition.add(step);

        // check for collision
        float dx = headPosition.x - target.x;
        float dy = headPosition.y - target.y;
        float dist = dx * dx + dy * dy;
        // This compares squared distances, and * binds before <<; with radius 6 and speed 4 it
        // gives 36 + 32 = 68, so a collision means the head is within about 8.2 units.
        int max_dist = ScreenConfig.radius * ScreenConfig.radius + (ScreenConfig.speed * ScreenConfig.speed << 1);
        
        if (dist < max_dist) {
            collided = true;
        }
                
        particles[0].posX = headPosition.x + (PhotoSlideshow.random.nextFloat() - 0.5f) * 2.0f;
        particles[0].posY = headPosition.y + (PhotoSlideshow.random.nextFloat() - 0.5f) * 2.0f;
        particles[0].life = 5;

        for (int k=0; k < ScreenConfig.count; ++k) {
            // Slot 0 is kept for the head particle, so it is never respawned here, but the counter
            // still steps past it.
            if (counter != 0) {
                particles[counter].vel.x = PhotoSlideshow.random.nextFloat() - 0.5f;
                particles[counter].vel.y = PhotoSlideshow.random.nextFloat() - 0.5f;
                particles[counter].posX = particles[0].posX + particles[counter].vel.x * ScreenConfig.spread;
                particles[counter].posY = particles[0].posY + particles[counter].vel.y * ScreenConfig.spread;
                particles[counter].life = PhotoSlideshow.random.nextFloat() * 5;
            }
            counter = ++counter % particles.length;
        }
        // This extra step means the counter advances count + 1 slots per update, modulo the pool
        // length.
        counter = ++counter % particles.length;

        for (int i=1; i < particles.length; ++i) {
            particles[i].posX += particles[i].vel.x;
            particles[i].posY += particles[i].vel.y;
            // vel.y grows by 0.1 per update until it reaches about 1, so particles accelerate down
            // the screen; life falls from at most 5 by 0.1 per update.
            if (particles[i].vel.y < 1.0) particles[i].vel.y += 0.1;
            if (particles[i].life > 0.0) particles[i].life -= 0.1;
        }
    }

    public static void setCenter(int x, int y) {
        target.x = x;
        target.y = y;
        collided = false;
    }    
}
