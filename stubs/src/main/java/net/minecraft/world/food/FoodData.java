// Stand-in for Minecraft's hunger data: food level, saturation and exhaustion.
package net.minecraft.world.food;

public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5;
    private float exhaustionLevel;

    public int getFoodLevel() { return foodLevel; }

    public float getSaturationLevel() { return saturationLevel; }

    public void setSaturation(float saturation) { saturationLevel = Math.max(0, Math.min(foodLevel, saturation)); }

    public void addExhaustion(float amount) {
        exhaustionLevel = Math.min(exhaustionLevel + amount, 40);
        // Exhaustion costs saturation or food at once here; Minecraft takes 4 at a time in its
        // per-tick update.
        while (exhaustionLevel > 4) {
            exhaustionLevel -= 4;
            if (saturationLevel > 0) saturationLevel = Math.max(saturationLevel - 1, 0);
            else foodLevel = Math.max(foodLevel - 1, 0);
        }
    }

    public void eat(int food, float saturation) {
        foodLevel = Math.min(food + foodLevel, 20);
        saturationLevel = Math.min(saturationLevel + food * saturation * 2, foodLevel);
    }
}
