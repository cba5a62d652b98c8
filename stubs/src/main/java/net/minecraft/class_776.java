package net.minecraft;

/** Stand-in for Minecraft's BlockRenderDispatcher: hands out the block models of the model manager. */
public class class_776 {
    private final class_1092 models;

    public class_776(class_1092 models) {
        this.models = models;
    }

    /** The model of a block state. */
    public class_1087 method_3349(class_2680 state) {
        return models.blockModel(state);
    }
}
